/*
 * PaymentMode subclasses pass one of these values, and its name is written as the JSON type field.
 */
package com.valdano.intent.sdk.api.models.transaction.paymentMode

import android.os.Parcelable
import kotlinx.parcelize.Parcelize

/**
 * List of supported payment modes.
 */
@Parcelize
enum class B2bPgPaymentModeType : Parcelable {
    UPI_INTENT,
    PPE_INTENT,
    UPI_COLLECT,
    NET_BANKING,
    PAY_PAGE
}
