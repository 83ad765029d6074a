package com.valdano.intent.sdk.api.models.transaction.paymentMode

import kotlinx.parcelize.Parcelize
import org.json.JSONObject

/**
 * Request model for upi intent payment mode.
 * @property targetApp Target app in which upi intent request will be shared.
 */
@Parcelize
class UpiIntentPaymentMode(
    val targetApp: String,
) : PaymentMode(B2bPgPaymentModeType.UPI_INTENT) {

    override val jsonRepresentation: JSONObject
        get() = super.jsonRepresentation.apply {
            // The target app string is sent as given; an empty value is not rejected here.
            put(TARGET_APP, targetApp)
        }

    companion object {
        internal const val TARGET_APP = "targetApp"
    }
}
