/*
 * Wraps the sub-entity id string as the subEntityId constraint.
 */
package app.constraints

class SubEntityIdConstraint(override val constraintValue: String) :
    Constraint<String>("subEntityId", constraintValue)
