package com.valdano.intent.sdk.api.models.transaction.paymentMode

import kotlinx.parcelize.Parcelize
import org.json.JSONObject

/**
 * Request model for net banking payment mode.
 * @property bankId Bank id of the user to proceed with payment.
 */
@Parcelize
class NetBankingPaymentMode(
    val bankId: String,
) : PaymentMode(B2bPgPaymentModeType.NET_BANKING) {

    override val jsonRepresentation: JSONObject
        get() = super.jsonRepresentation.apply {
            // Adds the bank id beside the type, giving for example
            // {"type":"NET_BANKING","bankId":"..."}.
            put(BANK_ID, bankId)
        }

    companion object {
        internal const val BANK_ID = "bankId"
    }
}
