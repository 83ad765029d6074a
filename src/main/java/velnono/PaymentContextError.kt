/*
 * The single failure kind: a response that could not be used.
 */
package velnono

enum class PaymentContextError {
    INVALID_RESPONSE
}
