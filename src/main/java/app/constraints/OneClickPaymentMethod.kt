/*
 * Describes the oneClickPayment call from the defaults plus sub-entity id and check flags, and
 * decides from an app response whether one-click is enabled.
 */
package app.constraints

import core.ObjectFactory
import app.logging.Logger
import org.json.JSONObject

internal class OneClickPaymentMethod(
    val objectFactory: ObjectFactory,
    val subEntityId: String,
    val checkFlags: Long
) : ConstraintMethod("oneClickPayment") {

    override val constraints: List<Constraint<*>>
        get() = defaultConstraints(objectFactory).apply {
            add(SubEntityIdConstraint(subEntityId))
            add(CheckFlagsConstraint(checkFlags))
        }

    companion object {

        /**
         * Every failure gives false: null or malformed text throws in JSONObject, and a
         * non-numeric value fails toInt. For example, "6" gives 6 and 4 = 4, so true; "3" gives
         * false; a missing key reads as "0".
         */
        fun isOneClickEnabled(appResponse: String?): Boolean {
            return try {
                // The "response" value is a bit set; bit value 4 marks one-click payment
                (JSONObject(appResponse ?: "").optString("response", "0").toInt() and 4) == 4
            } catch (e: Exception) {
                Logger.logInfo(
                    "OneClickPaymentCheckAppCommMethod",
                    "not able to read app response",
                    e
                )
                false
            }
        }
    }
}
