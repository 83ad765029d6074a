/*
 * Describes the checkUpiMandateSupported call as the default constraints followed by four
 * constraints for UPI app, mandate, bank and SDK support, each set to true.
 */
package app.constraints

import core.ObjectFactory

internal class CheckUpiMandateSupportedMethod(val objectFactory: ObjectFactory) :
    ConstraintMethod("checkUpiMandateSupported") {

    override val constraints: List<Constraint<*>>
        get() = defaultConstraints(objectFactory).apply {
            add(IsUpiAppConstraint(true))
            add(UpiMandateSupportedConstraint(true))
            add(BankSupportConstraint(true))
            add(UpiSdkSupportConstraint(true))
        }
}
