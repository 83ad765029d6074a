package app.constraints

/**
 * Carries "isAppInstalled".
 */
class IsPhonePeInstalledConstraint(override val constraintValue: Boolean) :
    Constraint<Boolean>("isAppInstalled", constraintValue)
