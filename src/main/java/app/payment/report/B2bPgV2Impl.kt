/*
 * A PaymentContext that adds no members, marking one payment flow.
 */
package app.payment.report

class B2bPgV2Impl : PaymentContext
