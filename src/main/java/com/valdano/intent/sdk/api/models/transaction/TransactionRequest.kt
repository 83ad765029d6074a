/*
 * Pairs an order id and token, passed on to BaseTransactionRequest, with one PaymentMode in a
 * Parcelable request.
 */
package com.valdano.intent.sdk.api.models.transaction

import android.os.Parcelable
import com.valdano.intent.sdk.api.models.transaction.paymentMode.PaymentMode
import kotlinx.parcelize.Parcelize

/**
 * Transaction request for initiating payments
 */
@Parcelize
class TransactionRequest(
    override val orderId: String,
    override val token: String,
    val paymentMode: PaymentMode,
) : BaseTransactionRequest(orderId, token), Parcelable {

    override fun toString(): String {
        // Prefixes the base text with the mode type, for example NET_BANKING.
        return "paymentMode = ${paymentMode.type} | " + super.toString()
    }
}
