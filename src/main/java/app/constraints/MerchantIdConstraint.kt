/*
 * Wraps the merchant id string as the merchantId constraint.
 */
package app.constraints

class MerchantIdConstraint(override val constraintValue: String) :
    Constraint<String>("merchantId", constraintValue)
