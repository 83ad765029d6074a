/*
 * Tests PhonePeUserAccount: the checks made before instruments are fetched, consent linking
 * through linkPhonePe, one-click availability and saving state. linkableMerchant first enables the
 * feature through the gateway's startup config and waits until the SDK has stored it. It then
 * installs the payment app and loads saved instruments at the gateway. Last, it asks for
 * instruments and waits until the SDK requests the link button. Tests then call linkPhonePe and
 * answer the consent link the SDK launched, either as SUCCESS, which grants consent at the
 * gateway, or as a refusal.
 */
package com.valdano.intent.sdk

import android.app.Activity
import android.os.Bundle
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class UserAccountTest : SdkTestBase() {

    private fun linkableMerchant(): MerchantActivity {
        gateway.startupConfig = JSONObject("""{"paymentOptions":{"enabled":true,"timeoutMs":4000},"validForMs":60000}""")
        init()
        // The stored timeout of 4000 shows the config call finished; without this wait, later
        // calls could race the config fetch.
        assertTrue(idleUntil { preferences().getLong("payment_options_api_timeout", 0) == 4000L })
        // Installs com.valdano.payapp with its consent activity and its content provider.
        app.install()
        // The one-click entry starts unavailable, so a true in the results shows the SDK turned it
        // on.
        gateway.savedInstruments = JSONArray(
            """[{"type":"ONE_CLICK_PAY","title":"One click","logoUrl":"l1","priority":1,"isAvailable":false},
               {"type":"ACCOUNT","title":"Bank","subTitle":"xx12","logoUrl":"l2","accountId":"A1","priority":2,"isAvailable":true}]"""
        )
        // amountToCheck is 500; the one-click limits the tests set, 1_000 and 100, lie on either
        // side of it.
        gateway.dataForSdk = JSONObject("""{"amountToCheck":500,"subEntityId":"SUB1"}""")
        val merchant = merchant()
        merchant.account.getUserInstruments(gateway.createOrder("ORDER5", 500))
        // MAPPING-1 has no consent yet, so the gateway sends a consent link instead of saved
        // instruments.
        assertTrue(idleUntil { "showLink" in merchant.events })
        return merchant
    }

    /**
     * Lists each instrument as type:isAvailable in the order the SDK returned them.
     */
    private fun instruments(merchant: MerchantActivity) = merchant.instruments!!.map { "${it.type}:${it.isAvailable}" }

    @Test
    fun linkingGivesConsentThenTheSavedInstrumentsWithOneClickMadeAvailable() {
        app.oneClickLimits["SUB1"] = 1_000
        val merchant = linkableMerchant()

        merchant.account.linkPhonePe()
        // The second call comes while the first consent link is still open and is reported as
        // DUPLICATE_INTENT_LAUNCH.
        merchant.account.linkPhonePe()
        // A SUCCESS answer to the link grants consent for MAPPING-1 at the gateway, so the SDK's
        // next fetch returns the saved instruments.
        val launched = app.answer(merchant, Activity.RESULT_OK, mapOf("Status" to "SUCCESS"))

        assertEquals("ppe://linkinstruments?mappingId=MAPPING-1", launched.dataString)
        assertEquals("com.valdano.payapp", launched.`package`)
        assertTrue(idleUntil { "hideLink:CONSENT_GRANTED" in merchant.events })
        assertEquals(
            listOf("showLink", "ready:DUPLICATE_INTENT_LAUNCH", "consentGiven", "ready:SUCCESS", "hideLink:CONSENT_GRANTED"),
            merchant.events
        )
        assertEquals(listOf("ONE_CLICK_PAY:true", "ACCOUNT:true"), instruments(merchant))
    }

    @Test
    fun oneClickStaysOffWhenTheAppRefusesTheAmount() {
        // A limit of 100 is below the 500 to check, so the app refuses one-click.
        app.oneClickLimits["SUB1"] = 100
        val merchant = linkableMerchant()
        merchant.account.linkPhonePe()
        app.answer(merchant, Activity.RESULT_OK, mapOf("Status" to "SUCCESS"))
        assertTrue(idleUntil { "ready:SUCCESS" in merchant.events })
        assertEquals(listOf("ONE_CLICK_PAY:false", "ACCOUNT:true"), instruments(merchant))
    }

    @Test
    fun preChecksAnswerInOrder() {
        // Created before init, so the first request fails on the missing init.
        val merchant = merchant()
        merchant.account.getUserInstruments("TOKEN")
        init()
        // An empty token gives INVALID_TOKEN; the next call, with no payment app installed yet,
        // gives APP_NOT_INSTALLED.
        merchant.account.getUserInstruments("")
        merchant.account.getUserInstruments("TOKEN")
        app.install()
        // commit writes synchronously, so the disabled flag is in place before the next request
        // reads it.
        preferences().edit().putBoolean("payment_options_is_enabled", false).commit()
        merchant.account.getUserInstruments("TOKEN")
        // The wait's outcome is not asserted; a missing event shows up in the list comparison
        // below.
        idleUntil { merchant.events.size == 4 }
        assertEquals(
            listOf("ready:SDK_INIT_NOT_CALLED", "ready:INVALID_TOKEN", "ready:APP_NOT_INSTALLED", "ready:FEATURE_NOT_ENABLED"),
            merchant.events
        )
    }

    @Test
    fun refusedOrFailedConsentIsReported() {
        val merchant = linkableMerchant()
        merchant.account.linkPhonePe()
        // A cancel reports consentNotGiven; the following FAILURE status is expected to hide the
        // link with CONSENT_LIMIT_BREACHED.
        app.answer(merchant, Activity.RESULT_CANCELED)
        merchant.account.linkPhonePe()
        app.answer(merchant, Activity.RESULT_OK, mapOf("Status" to "FAILURE"))
        idleUntil { merchant.events.size == 3 }
        assertEquals(listOf("showLink", "consentNotGiven", "hideLink:CONSENT_LIMIT_BREACHED"), merchant.events)
    }

    @Test
    fun stateSurvivesRecreation() {
        val merchant = linkableMerchant()
        merchant.account.linkPhonePe()
        // Saved while the consent link is still pending.
        val state = Bundle().also { merchant.account.onSaveInstanceState(it) }

        val recreated = merchant()
        recreated.account.onRestoreInstanceState(state)
        // The restored account still sees that pending launch and reports a duplicate instead of
        // opening a new link.
        recreated.account.linkPhonePe()
        assertEquals(listOf("ready:DUPLICATE_INTENT_LAUNCH"), recreated.events)
    }
}
