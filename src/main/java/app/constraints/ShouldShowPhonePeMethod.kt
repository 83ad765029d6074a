/*
 * Describes the shouldShowPhonePe call as the defaults plus UPI-app and PhonePe-installed
 * constraints, returned as a read-only list.
 */
package app.constraints

import core.ObjectFactory

internal class ShouldShowPhonePeMethod(val objectFactory: ObjectFactory) :
    ConstraintMethod("shouldShowPhonePe") {

    override val constraints: List<Constraint<*>>
        get() = defaultConstraints(objectFactory).apply {
            add(IsUpiAppConstraint(true))
            add(IsPhonePeInstalledConstraint(true))
        }.toList()
}
