package app.constraints

/**
 * Carries "isUpiApp".
 */
class IsUpiAppConstraint(override val constraintValue: Boolean) :
    Constraint<Boolean>("isUpiApp", constraintValue)
