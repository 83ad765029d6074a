/*
 * Carries the hashed phone number string under the name hashedPhoneNumber.
 */
package app.constraints

class HashedPhoneNumberConstraint(override val constraintValue: String) :
    Constraint<String>("hashedPhoneNumber", constraintValue)
