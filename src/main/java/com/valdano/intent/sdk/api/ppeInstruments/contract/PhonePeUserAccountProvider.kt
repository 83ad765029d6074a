/*
 * The callbacks a merchant screen implements to hear about saved-instrument results, whether to
 * show or hide the link button, and whether the user gave consent.
 */
package com.valdano.intent.sdk.api.ppeInstruments.contract

import com.valdano.intent.sdk.api.ppeInstruments.models.Instrument
import com.valdano.intent.sdk.api.ppeInstruments.models.InstrumentsResultCode
import com.valdano.intent.sdk.api.ppeInstruments.models.LinkButtonHideReason

/**
 * What the merchant's screen is told about the user's saved instruments.
 */
interface PhonePeUserAccountProvider {
    /**
     * instruments and additionalInfo are both nullable, so implementers must handle null for each.
     */
    fun onInstrumentsReady(resultCode: InstrumentsResultCode, instruments: List<Instrument>?, additionalInfo: String?)

    fun showLinkButton()

    /**
     * The reason tells the merchant why the button is hidden; the choices are those in
     * LinkButtonHideReason.
     */
    fun hideLinkButton(reason: LinkButtonHideReason)

    fun onConsentGiven()

    fun onConsentNotGiven()
}
