package com.valdano.intent.sdk.api.models.transaction.paymentMode

import android.os.Parcelable
import androidx.annotation.CallSuper
import org.json.JSONObject

/**
 * Defines the basic structure of the payment mode for intent flow.
 */
abstract class PaymentMode(val type: B2bPgPaymentModeType) : Parcelable {

    /**
     * Subclasses must call super so the shared type key is always present before they add their
     * own keys.
     */
    @get:CallSuper
    open val jsonRepresentation: JSONObject
        get() = JSONObject().apply {
            // The enum name is used, for example NET_BANKING, so the value follows the constant's
            // spelling.
            put(TYPE, type.name)
        }

    companion object {
        const val TYPE = "type"
    }
}
