/*
 * Wraps the flow id string as the sdkFlowId constraint.
 */
package app.constraints

class SdkFlowIdConstraint(override val constraintValue: String) :
    Constraint<String>("sdkFlowId", constraintValue)
