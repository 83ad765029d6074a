/*
 * Drives the checkout pay page end to end under Robolectric. checkout() starts the page for ORDER9
 * and waits for its web fragment. Tests then act through the NativeSDK bridge. They read what the
 * page received from the shadow WebView's last loaded URL and last evaluated script. The cases
 * cover the page context, success and cancel results, restore after recreation, net banking, UPI
 * app and one-click queries, launching apps, and the back-press dialog.
 */
package com.valdano.intent.sdk

import android.app.Activity
import android.content.DialogInterface
import android.os.Bundle
import android.os.Looper
import android.util.Base64
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import app.webview.WebViewFragment
import com.valdano.intent.sdk.api.PhonePeKt
import com.valdano.intent.sdk.api.models.transaction.TransactionRequest
import com.valdano.intent.sdk.api.models.transaction.paymentMode.NetBankingPaymentMode
import com.valdano.intent.sdk.bridges.BridgeHandler
import com.valdano.intent.sdk.ui.b2bPg.B2bPgActivity
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowWebView
import paypage.PayPageContext

class CheckoutTest : SdkTestBase() {

    /**
     * Set by checkout(); a test that skips checkout() must not read pg or web.
     */
    private lateinit var pg: B2bPgActivity
    private lateinit var web: ShadowWebView

    private fun checkout(): MerchantActivity {
        init()
        app.install()
        // Creates order ORDER9 for 900 on the fake gateway, then opens the checkout page with its
        // token.
        val (merchant, pg) = pay { PhonePeKt.startCheckoutPage(it, gateway.createOrder("ORDER9", 900), "ORDER9", 9) }
        this.pg = pg
        // The WebView exists only once its fragment is attached, so the shadow is fetched after
        // this wait.
        assertTrue(idleUntil { pg.supportFragmentManager.fragments.any { it is WebViewFragment } })
        web = shadowOf(pg.findViewById<android.webkit.WebView>(R.id.webView))
        return merchant
    }

    /**
     * NativeSDK is the name under which the page reaches the BridgeHandler.
     */
    private fun bridge() = web.getJavascriptInterface("NativeSDK") as BridgeHandler

    /** The page's last callback once it holds [expected], decoded from JavaScript string escapes. */
    private fun callback(expected: String): String {
        fun decoded() = web.lastEvaluatedJavascript.orEmpty().replace(Regex("\\\\u([0-9a-f]{4})")) { it.groupValues[1].toInt(16).toChar().toString() }
        assertTrue(idleUntil { decoded().contains(expected) })
        return decoded()
    }

    @Test
    fun checkoutOpensThePayPageWithItsContextAndTheTransactionCompletes() {
        val merchant = checkout()

        // The page URL is the gateway's checkout path with the order id as a query parameter.
        assertEquals("${gateway.baseUrl}/checkout/pay?orderId=ORDER9", web.lastLoadedUrl)
        val context = web.getJavascriptInterface("PayPageContext") as PayPageContext
        // contextToken, flowId and data are what the page reads through the PayPageContext
        // getters.
        assertEquals("MT-MERCHANT1-MAPPING-1", context.contextToken)
        assertEquals("FLOW1", context.flowId)
        assertEquals("Android", JSONObject(context.data).getString("os"))

        // Completing the transaction finishes the page and passes the result JSON to the merchant
        // unchanged.
        bridge().onTransactionComplete("""{"statusCode":"PAYMENT_SUCCESS"}""")
        val (code, data) = result(merchant, pg)
        assertEquals(Activity.RESULT_OK, code)
        assertEquals("""{"statusCode":"PAYMENT_SUCCESS"}""", data!!.getStringExtra("key_txn_result"))
    }

    @Test
    fun recreatedScreenKeepsThePageWhereTheUserWas() {
        checkout()
        web.pushEntryToHistory("${gateway.baseUrl}/bank")
        // The state is copied as Android parcels it, before the old page's destroy clears its history.
        val state = Bundle().also { pgController.pause().stop().saveInstanceState(it) }.deepCopy()
        val restored = Robolectric.buildActivity(B2bPgActivity::class.java, pg.intent).setup(state).get()
        // Waits for loading to end, by which point the restored history has been loaded.
        idleUntil { restored.b2BPgBaseViewModel.loadingLiveData.value == false }
        val page = restored.findViewById<android.webkit.WebView>(R.id.webView)
        // The restored page shows the last pushed entry, not the checkout URL.
        assertEquals("${gateway.baseUrl}/bank", shadowOf(page).lastLoadedUrl)
    }

    @Test
    fun userCancelOnThePageCancelsThePayment() {
        val merchant = checkout()
        bridge().onTransactionComplete("""{"statusCode":"USER_CANCEL"}""")
        val (code, data) = result(merchant, pg)
        assertEquals(Activity.RESULT_CANCELED, code)
        // A cancel result is rewritten as a status key, while a success result is passed through
        // as the page sent it.
        assertEquals("""{"status":"USER_CANCEL"}""", data!!.getStringExtra("key_txn_result"))
    }

    @Test
    fun netBankingOpensTheBanksPage() {
        init()
        val (_, pg) = pay {
            // Order ORDER8 for 800 is paid by net banking with bank code HDFC; no app is installed
            // in this test.
            PhonePeKt.startTransaction(it, TransactionRequest("ORDER8", gateway.createOrder("ORDER8", 800), NetBankingPaymentMode("HDFC")), 8)
        }
        assertTrue(idleUntil { pg.supportFragmentManager.fragments.isNotEmpty() })
        // The bank code becomes a path segment, followed by the order id query.
        assertEquals("${gateway.baseUrl}/netbanking/HDFC?orderId=ORDER8",
            shadowOf(pg.findViewById<android.webkit.WebView>(R.id.webView)).lastLoadedUrl)
    }

    @Test
    fun pageGetsTheUpiAppsAndTheOneClickAnswer() {
        checkout()
        bridge().getAllUPIApps("ctx1", "onApps")
        // The callback arguments are quoted; the one after the context 'ctx1' is the Base64 app
        // list.
        val apps = callback("javascript:onApps(").substringAfter("'ctx1' , '").substringBefore("'")
        // Decoding with NO_WRAP gives a JSON array whose first entry is the installed payment app.
        assertEquals("com.valdano.payapp", JSONArray(String(Base64.decode(apps, Base64.NO_WRAP))).getJSONObject(0).getString("packageName"))

        // The limit of 1000 for SUB1 is above the 900 being checked.
        app.oneClickLimits["SUB1"] = 1_000
        bridge().isOneClickPayPossible("ctx2", """{"subEntityId":"SUB1","amountToCheck":900}""", "onOcp")
        // The first two arguments are the string 'null', and the response field is "4".
        callback("""javascript:onOcp('null'  , 'null' , 'ctx2' , '{"response":"4"}')""")
    }

    @Test
    fun pageOpensAnAppAndGetsItsResult() {
        checkout()
        bridge().invokeAppIntent("ctx", """{"intentUrl":"upi://pay?pa=a@b","targetPackageName":"com.valdano.payapp"}""", "onIntent")
        // The page is told the launch succeeded before the app's result arrives.
        callback("APP_INTENT_LAUNCH_SUCCESS")
        app.answer(pg, Activity.RESULT_OK, mapOf("Status" to "SUCCESS"))
        // The app's result reaches the page with code RESULT_OK and the app's Status extra.
        assertTrue(callback("\"code\":\"RESULT_OK\"").contains("SUCCESS"))

        // Paytm is not installed here, so launching it reports a failure.
        bridge().invokeAppIntent("ctx", """{"intentUrl":"upi://pay?pa=a@b","targetPackageName":"net.one97.paytm"}""", "onIntent")
        callback("APP_INTENT_LAUNCH_FAILED")
    }

    @Test
    fun backPressAsksAndYesCancelsThePayment() {
        val merchant = checkout()
        pg.onBackPressed()
        // Idling lets the confirmation dialog appear before it is read.
        shadowOf(Looper.getMainLooper()).idle()
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals(pg.getString(R.string.payment_cancel_confirmation), dialog.findViewById<TextView>(android.R.id.message)!!.text.toString())
        // The positive button ends the page with RESULT_CANCELED for the merchant.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        assertEquals(Activity.RESULT_CANCELED, result(merchant, pg).first)
    }
}
