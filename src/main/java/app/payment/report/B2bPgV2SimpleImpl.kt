/*
 * A PaymentContext that adds no members, marking another payment flow.
 */
package app.payment.report

class B2bPgV2SimpleImpl : PaymentContext
