package app.payment.report

/**
 * The payment flow a transaction runs in.
 */
interface PaymentContext
