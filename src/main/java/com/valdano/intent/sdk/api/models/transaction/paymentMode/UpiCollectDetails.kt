package com.valdano.intent.sdk.api.models.transaction.paymentMode

import android.os.Parcelable
import androidx.annotation.CallSuper
import kotlinx.parcelize.Parcelize
import org.json.JSONObject

/**
 * This class defines the contract of the details that can be provided for upi collect request.
 */
sealed class UpiCollectDetails(val type: UpiCollectDetailsType) : Parcelable {

    @get:CallSuper
    open val jsonRepresentation: JSONObject
        get() = JSONObject().apply {
            // Subclasses extend this object, so the detail type key always comes first.
            put(TYPE, type.name)
        }

    /**
     * Request model for collect request with vpa
     * @property vpa Virtual payment address using the upi collect request will be sent
     */
    @Parcelize
    class VPA(val vpa: String) : UpiCollectDetails(UpiCollectDetailsType.VPA) {
        override val jsonRepresentation: JSONObject
            get() = super.jsonRepresentation.apply {
                // The constant shares the nested class's name, but inside this apply it resolves
                // to the key string.
                put(VPA, vpa)
            }

        companion object {
            internal const val VPA = "vpa"
        }
    }

    /**
     * Request model for payment request with phone number.
     * @property phoneNumber The phone number to collect vpa linked with this number.
     */
    @Parcelize
    class Phone(
        val phoneNumber: String,
    ) : UpiCollectDetails(UpiCollectDetailsType.PHONE_NUMBER) {
        override val jsonRepresentation: JSONObject
            get() = super.jsonRepresentation.apply {
                // The phone number is sent as given, with no format check here.
                put(PHONE_NUMBER, phoneNumber)
            }

        companion object {
            internal const val PHONE_NUMBER = "phoneNumber"
        }
    }

    companion object {
        internal const val TYPE = "type"
    }
}
