/*
 * Describes the getUserMappingId call, which uses only the default constraints and adds nothing.
 */
package app.constraints

import core.ObjectFactory

internal class UserMappingIdMethod(val objectFactory: ObjectFactory) :
    ConstraintMethod("getUserMappingId") {

    override val constraints: List<Constraint<*>>
        get() = defaultConstraints(objectFactory)
}
