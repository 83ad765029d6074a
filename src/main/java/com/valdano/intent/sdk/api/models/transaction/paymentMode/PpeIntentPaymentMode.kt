/*
 * Builds the in-app payment mode, whose JSON adds to the base type field either a one-click flag
 * or a one-entry account constraint list, depending on the optional selected instrument.
 * getSelectedInstrumentForEvents reads that same JSON back to pick an analytics instrument type,
 * so the keys written and the keys read must stay in step.
 */
package com.valdano.intent.sdk.api.models.transaction.paymentMode

import analytics.InstrumentType
import com.valdano.intent.sdk.api.models.transaction.selectedInstrument.SelectedInstrument
import kotlinx.parcelize.Parcelize
import org.json.JSONArray
import org.json.JSONObject

/**
 * Request model for in-app payment mode.
 * @property selectedInstrument Selected instrument specifies whether the payment will be made from
 * account or using fp. The [SelectedInstrument] object should be passed.
 */
@Parcelize
class PpeIntentPaymentMode @JvmOverloads constructor(
    private val selectedInstrument: SelectedInstrument? = null,
) : PaymentMode(B2bPgPaymentModeType.PPE_INTENT) {

    override val jsonRepresentation: JSONObject
        get() = super.jsonRepresentation.apply {
            when (val instrument = selectedInstrument) {
                // Make payment using flashpay
                is SelectedInstrument.OneClickPay -> {
                    put(ONE_CLICK_PAY, true)
                }
                // Make payment using account
                is SelectedInstrument.Account -> {
                    val encryptedAccountId = instrument.accountId
                    val jsonArray = JSONArray()
                    val jsonObject = JSONObject()
                    jsonObject.put(INSTRUMENT_TYPE, INSTRUMENT_TYPE_ACCOUNT)
                    jsonObject.put(ENCRYPTED_ACCOUNT_ID, encryptedAccountId)
                    jsonArray.put(jsonObject)
                    // Resulting shape: instrumentConstraints = [{type: ACCOUNT,
                    // encryptedAccountId: the account id}].
                    put(INSTRUMENT_CONSTRAINTS, jsonArray)
                }
                // With no instrument, only the base type field is written.
                null -> {}
            }

        }

    fun getSelectedInstrumentForEvents(): InstrumentType? {
        val jsonRepresentation = jsonRepresentation
        val oneClickPay = jsonRepresentation.optBoolean(ONE_CLICK_PAY)
        // optString turns the array into its text when present and gives an empty string when the
        // key is absent.
        val instrumentConstraints = jsonRepresentation.optString(INSTRUMENT_CONSTRAINTS)
        return when {
            // The two keys are never written together, so one-click is simply checked first.
            oneClickPay -> {
                InstrumentType.FLASHPE
            }
            instrumentConstraints.isNotEmpty() -> {
                InstrumentType.ACCOUNT
            }
            else -> {
                // Reached only when no instrument was selected.
                InstrumentType.PPE_DIRECT
            }
        }
    }

    companion object {
        private const val ONE_CLICK_PAY = "oneClickPay"

        private const val INSTRUMENT_CONSTRAINTS = "instrumentConstraints"
        private const val INSTRUMENT_TYPE = "type"
        private const val INSTRUMENT_TYPE_ACCOUNT = "ACCOUNT"
        private const val ENCRYPTED_ACCOUNT_ID = "encryptedAccountId"

    }
}
