package app.constraints

/**
 * One name/value pair sent with a method to the payment app.
 */
abstract class Constraint<T>(val name: String, open val constraintValue: T)
