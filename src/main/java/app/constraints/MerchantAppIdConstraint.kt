/*
 * Wraps the merchant app id string as the merchantAppId constraint.
 */
package app.constraints

class MerchantAppIdConstraint(override val constraintValue: String) :
    Constraint<String>("merchantAppId", constraintValue)
