package app.payment.report

import analytics.AnalyticsEvent
import analytics.AnalyticsInitializer
import analytics.InstrumentType
import core.ObjectFactory

/**
 * Static utility for payment analytics reporting.
 */
internal object PaymentReporter {

    /**
     * Stores the order ID under `"merchantOrderId"` and sends an analytics
     * event with the supplied metadata.
     *
     * @param objectFactory    Service locator for ambient state.
     * @param orderId          Merchant order ID stored under `"merchantOrderId"`.
     * @param packageName      App package name, or `null` if unavailable.
     * @param paymentModeType  Payment mode type sent with the event.
     * @param merchantRequest  Serialized merchant request string.
     * @param sdkApiName       The SDK API event to send.
     * @param instrumentType   Payment instrument type; its name is sent as the details field.
     */
    fun PaymentContext.reportPayment(
        objectFactory: ObjectFactory,
        orderId: String,
        packageName: String?,
        paymentModeType: String,
        merchantRequest: String,
        sdkApiName: AnalyticsEvent,
        instrumentType: InstrumentType?
    ) {
        // This is stored before the event is sent, so the order ID is set even if tracking fails.
        ObjectFactory.put("merchantOrderId", orderId)
        // Null packageName and null instrumentType are sent as empty strings, so the map always
        // holds all four keys with non-null values.
        AnalyticsInitializer.trackEvent(sdkApiName, mapOf(
            "merchantRequest" to merchantRequest,
            "packageName" to (packageName ?: ""),
            "paymentModeType" to paymentModeType,
            "paymentModeDetails" to (instrumentType?.name ?: "")
        ))
    }
}
