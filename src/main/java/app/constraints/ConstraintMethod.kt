/*
 * Base for named calls whose constraints go out as one flat JSON object keyed by constraint name.
 * The subclasses shown start from the shared defaults in a getter and append their own
 * constraints.
 */
package app.constraints

import core.ObjectFactory
import app.device.PackageInfoProvider
import org.json.JSONObject

sealed class ConstraintMethod(val name: String) {

    abstract val constraints: List<Constraint<*>>

    /**
     * Because put replaces an existing key, a later constraint with the same name overwrites an
     * earlier one.
     */
    fun toJsonString(): String {
        val constraints = JSONObject()
        this.constraints.forEach {
            constraints.put(it.name, it.constraintValue)
        }
        return constraints.toString()
    }

    companion object {
        /**
         * Missing metadata or package version becomes an empty string, so every default is always
         * present; the list is mutable so callers can append.
         */
        fun defaultConstraints(objectFactory: ObjectFactory) =
            mutableListOf<Constraint<*>>(
                MerchantAppIdConstraint(
                    objectFactory.metaData("com.valdano.android.sdk.AppId") as String? ?: ""
                ),
                SdkFlowIdConstraint(
                    objectFactory.metaData("flowId") as String? ?: ""
                ),
                SdkVersionConstraint(),
                MerchantAppVersionConstraint(
                    objectFactory.get(PackageInfoProvider::class.java)?.version ?: ""
                ),
                MerchantIdConstraint(
                    objectFactory.metaData("com.valdano.android.sdk.MerchantId") as String? ?: ""
                )
            )
    }
}
