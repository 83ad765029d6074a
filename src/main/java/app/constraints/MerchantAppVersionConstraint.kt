/*
 * Wraps the merchant app version string as the merchantAppVersion constraint.
 */
package app.constraints

class MerchantAppVersionConstraint(override val constraintValue: String) :
    Constraint<String>("merchantAppVersion", constraintValue)
