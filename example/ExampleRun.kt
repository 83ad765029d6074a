/*
 * Drives MerchantExampleActivity through three SDK flows under Robolectric: a UPI-app payment, a
 * checkout-page payment, and a saved-instruments fetch followed by account linking. runPayment
 * takes the intent the merchant started for a result and builds B2bPgActivity from it. It then
 * lets the user lambda act and feeds the activity's result code and intent back to the merchant,
 * whose onActivityResult prints them. settle runs after each step that posts work, because answers
 * arrive through the main looper and from background threads.
 */
package example

import android.app.Activity
import android.os.Looper
import com.valdano.intent.sdk.bridges.BridgeHandler
import com.valdano.intent.sdk.ui.b2bPg.B2bPgActivity
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.GatewayStandIn
import stubs.PaymentAppStandIn
import java.time.Duration

/**
 * Runs the example merchant screen under Robolectric with the gateway and payment-app stand-ins,
 * playing Android's part (starting the SDK's activity, handing its result back) and the user's.
 */
@RunWith(RobolectricTestRunner::class)
class ExampleRun {

    /**
     * Idles the main looper forty times for 20 ms each, sleeping 20 ms in between, so about 0.8 s
     * in all. The real sleeps give background coroutines time to finish, and the next idle then
     * runs the callbacks they posted.
     */
    private fun settle() = repeat(40) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
        Thread.sleep(20)
    }

    /** Starts the SDK activity the merchant launched, lets [user] act in it, returns its result. */
    private fun runPayment(merchant: MerchantExampleActivity, user: (B2bPgActivity) -> Unit) {
        // Takes the next start the merchant made for a result, so each runPayment call must follow
        // exactly one payWithUpiApp or openCheckoutPage call.
        val launched = shadowOf(merchant).nextStartedActivityForResult.intent
        val pg = Robolectric.buildActivity(B2bPgActivity::class.java, launched).setup().get()
        // The SDK activity may post its first work during setup, so that work is settled before
        // the user acts.
        settle()
        user(pg)
        settle()
        // Passing back the same launched intent lets the shadow match it to the request code the
        // merchant used, which is 1 or 2, and route it to onActivityResult.
        shadowOf(merchant).receiveResult(launched, shadowOf(pg).resultCode, shadowOf(pg).resultIntent)
    }

    @Test
    fun run() = GatewayStandIn().use { gateway ->
        val app = PaymentAppStandIn(gateway)
        // The payment app is installed before the merchant screen is built, so that onCreate's
        // installation and version checks see it.
        app.install()
        app.installUpiApp("com.google.android.apps.nbu.paisa.user", "Google Pay", 2024)
        app.knownNumbers += "9999999999"
        app.oneClickLimits["SUB1"] = 1_000
        gateway.savedInstruments = JSONArray("""[{"type":"ONE_CLICK_PAY","title":"One click","logoUrl":"l1","priority":1}]""")
        // These gateway answers are set before any order is created, so every later call reads
        // them.
        gateway.dataForSdk = JSONObject("""{"amountToCheck":499,"subEntityId":"SUB1"}""")

        val merchant = Robolectric.buildActivity(MerchantExampleActivity::class.java).setup().get()
        settle()

        // The token created for ORDER-1 with amount 49_900 goes into a UPI-intent request aimed at
        // the Google Pay package installed above.
        merchant.payWithUpiApp(gateway.createOrder("ORDER-1", 49_900), "com.google.android.apps.nbu.paisa.user")
        runPayment(merchant) { pg ->
            val upiLink = app.answer(pg, Activity.RESULT_OK, mapOf("response" to "txnId=T1&Status=SUCCESS"))
            println("Google Pay was opened with ${upiLink.dataString}; the user paid")
        }

        merchant.openCheckoutPage(gateway.createOrder("ORDER-2", 15_000))
        // The user's payment on the page is played by calling onTransactionComplete on the page's
        // NativeSDK JavaScript interface directly, with a PAYMENT_SUCCESS status.
        runPayment(merchant) { pg ->
            val webView = shadowOf(pg.findViewById<android.webkit.WebView>(com.valdano.intent.sdk.R.id.webView))
            println("checkout page opened at ${webView.lastLoadedUrl}; the user paid there")
            (webView.getJavascriptInterface("NativeSDK") as BridgeHandler).onTransactionComplete("""{"statusCode":"PAYMENT_SUCCESS"}""")
        }

        // The instruments answer arrives later through onInstrumentsReady, so settle runs before
        // linking starts.
        merchant.account.getUserInstruments(gateway.createOrder("ORDER-3", 499))
        settle()
        merchant.account.linkPhonePe()
        // The linking answer is delivered to the merchant activity itself rather than to a
        // B2bPgActivity, because linking was started from the merchant screen.
        app.answer(merchant, Activity.RESULT_OK, mapOf("Status" to "SUCCESS"))
        settle()
    }
}
