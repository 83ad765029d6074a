/*
 * Reports whether any instrument has type ONE_CLICK_PAY. An empty list gives false.
 */
package com.valdano.intent.sdk.api.ppeInstruments.helpers

import com.valdano.intent.sdk.api.ppeInstruments.models.Instrument

object PhonePeInstrumentHelper {
    fun isOneClickInstrumentPresent(instruments: List<Instrument>): Boolean = instruments.any { it.type == "ONE_CLICK_PAY" }
}
