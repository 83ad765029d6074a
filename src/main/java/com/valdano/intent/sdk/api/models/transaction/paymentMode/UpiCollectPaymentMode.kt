package com.valdano.intent.sdk.api.models.transaction.paymentMode

import kotlinx.parcelize.Parcelize
import org.json.JSONObject

/**
 * Request model for upi collect payment mode
 * @property details Details for sending upi collect request to the vpa. Check [UpiCollectDetails] for details.
 * @property message Custom message that can be sent with the collect request
 * @see [UpiCollectDetails.VPA] for details about sending request by vpa.
 * @see [UpiCollectDetails.Phone] for details about sending request by phone number.
 */
@Parcelize
class UpiCollectPaymentMode(
    val details: UpiCollectDetails,
    val message: String? = null
) : PaymentMode(B2bPgPaymentModeType.UPI_COLLECT) {

    override val jsonRepresentation: JSONObject
        get() = super.jsonRepresentation.apply {
            // Nests the details as their own object, for example {"type":"VPA","vpa":"..."} under
            // details.
            put(DETAILS, details.jsonRepresentation)
            // When the message is null, JSONObject.put removes the key, so it is left out rather
            // than sent as null.
            put(MESSAGE, message)
        }

    companion object {
        internal const val DETAILS = "details"
        internal const val MESSAGE = "message"
    }
}
