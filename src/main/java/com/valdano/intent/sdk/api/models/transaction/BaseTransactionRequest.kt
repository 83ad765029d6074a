package com.valdano.intent.sdk.api.models.transaction

abstract class BaseTransactionRequest(open val orderId: String, open val token: String) {

    /**
     * Headers for the pay API beyond the SDK's own.
     */
    val headers: Map<String, String>
        get() = emptyMap()

    /**
     * Leaves out token, so printing a request never shows it.
     */
    override fun toString(): String = "orderId = $orderId"
}
