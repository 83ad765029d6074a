package app.constraints

/**
 * Carries "upiSdkSupport".
 */
class UpiSdkSupportConstraint(override val constraintValue: Boolean) :
    Constraint<Boolean>("upiSdkSupport", constraintValue)
