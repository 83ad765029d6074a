package app.constraints

/**
 * Carries "upiMandateSupported".
 */
class UpiMandateSupportedConstraint(override val constraintValue: Boolean) :
    Constraint<Boolean>("upiMandateSupported", constraintValue)
