/*
 * A sealed Parcelable choice of instrument: either an account identified by its ID, or the single
 * OneClickPay object.
 */
package com.valdano.intent.sdk.api.models.transaction.selectedInstrument

import android.os.Parcelable
import kotlinx.parcelize.Parcelize

sealed class SelectedInstrument : Parcelable {

    @Parcelize
    class Account(val accountId: String) : SelectedInstrument()

    @Parcelize
    object OneClickPay : SelectedInstrument()
}
