/*
 * Rebuilds a PaymentRequest from a parcel, reading fields in the same order writeToParcel wrote
 * them.
 */
package welnotor

import android.os.Parcel
import android.os.Parcelable
import java.util.LinkedHashMap

class RequestCreator : Parcelable.Creator<PaymentRequest> {

    override fun newArray(size: Int): Array<PaymentRequest?> {
        return arrayOfNulls(size)
    }

    override fun createFromParcel(parc: Parcel): PaymentRequest {
        val token = parc.readString()
        val paymentModeJsonString = parc.readString()
        val paymentModeType = parc.readString()
        val headersCount = parc.readInt()
        // LinkedHashMap keeps headers in their written order, and the count sizes it up front. A
        // null string anywhere throws NullPointerException through the !! checks.
        val headers = LinkedHashMap<String, String>(headersCount)
        for (i in 0..<headersCount) {
            headers.put(parc.readString()!!, parc.readString()!!)
        }
        return PaymentRequest(token!!, paymentModeJsonString!!, paymentModeType!!, headers)
    }
}
