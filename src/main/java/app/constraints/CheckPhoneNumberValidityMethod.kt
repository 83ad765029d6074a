/*
 * Describes the checkPhoneNumberValidity call as the default constraints plus the given hashed
 * phone number.
 */
package app.constraints

import core.ObjectFactory

internal class CheckPhoneNumberValidityMethod(
    val objectFactory: ObjectFactory,
    val phoneNumberSHA256: String
) : ConstraintMethod("checkPhoneNumberValidity") {

    override val constraints: List<Constraint<*>>
        get() = defaultConstraints(objectFactory).apply {
            add(HashedPhoneNumberConstraint(phoneNumberSHA256))
        }
}
