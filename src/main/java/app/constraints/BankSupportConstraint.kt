package app.constraints

/**
 * Carries "bankSupport".
 */
class BankSupportConstraint(override val constraintValue: Boolean) :
    Constraint<Boolean>("bankSupport", constraintValue)
