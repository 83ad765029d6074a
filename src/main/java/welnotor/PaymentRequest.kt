/*
 * Parcelable payment request. writeToParcel writes the three strings, then the header count, then
 * each key followed by its value. RequestCreator must read them back in exactly that order.
 */
package welnotor

import android.os.Parcel
import android.os.Parcelable

class PaymentRequest(
    val token: String,
    val paymentModeJsonString: String,
    val paymentModeType: String,
    val headers: Map<String, String>
) : Parcelable {

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(parc: Parcel, flags: Int) {
        parc.writeString(token)
        parc.writeString(paymentModeJsonString)
        parc.writeString(paymentModeType)
        parc.writeInt(headers.size)
        headers.forEach { (k, v) ->
            parc.writeString(k)
            parc.writeString(v)
        }
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<PaymentRequest> = RequestCreator()
    }
}
