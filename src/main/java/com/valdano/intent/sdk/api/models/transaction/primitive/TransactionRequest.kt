/*
 * Carries a transaction request between Android components as a Parcelable. It adds the raw
 * request JSON and an optional target package name to the order ID and token passed to
 * BaseTransactionRequest.
 */
package com.valdano.intent.sdk.api.models.transaction.primitive

import android.os.Parcelable
import com.valdano.intent.sdk.api.models.transaction.BaseTransactionRequest
import kotlinx.parcelize.Parcelize

@Parcelize
class TransactionRequest(
    override val orderId: String,
    override val token: String,
    val requestJSON: String,
    val targetAppPackageName: String? = null
) : BaseTransactionRequest(orderId, token), Parcelable {

    /**
     * Puts the package name and JSON first, then the base class text after a pipe separator.
     */
    override fun toString(): String {
        val builder = StringBuilder().append("targetAppPackageName = ")
            .append(targetAppPackageName).append(" | requestJSON = ")
            .append(requestJSON).append(" | ")
            .append(super.toString())
        return builder.toString()
    }
}
