/*
 * Reports a fixed SDK version literal, passed up and overridden alike.
 */
package app.constraints

class SdkVersionConstraint : Constraint<String>("sdkVersion", "4.0.1-2242074-SNAPSHOT") {
    override val constraintValue: String = "4.0.1-2242074-SNAPSHOT"
}
