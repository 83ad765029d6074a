/*
 * One saved instrument as it is reported to the merchant screen.
 */
package com.valdano.intent.sdk.api.ppeInstruments.models

data class Instrument(
    val type: String,
    val title: String,
    val subTitle: String?,
    val logoUrl: String,
    val accountId: String?,
    val isAvailable: Boolean,
    val priority: Int
) {
    /**
     * Returns a changed copy with only the availability updated, so the instrument it was called
     * on is left as it was.
     */
    fun updateAvailability(available: Boolean): Instrument = copy(isAvailable = available)
}
