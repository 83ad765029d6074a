package app.constraints

/**
 * Carries "checkFlags".
 */
class CheckFlagsConstraint(override val constraintValue: Long) :
    Constraint<Long>("checkFlags", constraintValue)
