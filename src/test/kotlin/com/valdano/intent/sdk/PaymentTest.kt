package com.valdano.intent.sdk

import android.app.Activity
import com.valdano.intent.sdk.api.PhonePeKt
import com.valdano.intent.sdk.api.models.transaction.TransactionRequest
import com.valdano.intent.sdk.api.models.transaction.paymentMode.UpiCollectDetails
import com.valdano.intent.sdk.api.models.transaction.paymentMode.UpiCollectPaymentMode
import com.valdano.intent.sdk.api.models.transaction.paymentMode.UpiIntentPaymentMode
import org.junit.Assert.assertEquals
import org.junit.Test
import com.valdano.intent.sdk.api.models.transaction.primitive.TransactionRequest as JsonTransactionRequest

/**
 * Package name used both to install the fake UPI app and as the target app of intent requests; the
 * launched intent's package is checked against it.
 */
const val GPAY = "com.google.android.apps.nbu.paisa.user"

class PaymentTest : SdkTestBase() {

    /**
     * Creates ORDER1 for 12_345 at the gateway and starts it with request code 7, returning the
     * merchant and the SDK activity from pay.
     */
    private fun upiIntent(targetApp: String = GPAY) = pay {
        PhonePeKt.startTransaction(it, TransactionRequest("ORDER1", gateway.createOrder("ORDER1", 12_345), UpiIntentPaymentMode(targetApp)), 7)
    }

    @Test
    fun upiIntentOpensTheAppWithTheGatewaysUrlAndReturnsItsResult() {
        init()
        // Without this install the same request ends in
        // ERROR_APP_NOT_FOUND_WITH_GIVEN_PACKAGE_NAME, as the last test shows.
        app.installUpiApp(GPAY, "GPay", 1)
        val (merchant, pg) = upiIntent()

        // Takes the intent the SDK activity started for a result and feeds back RESULT_OK with the
        // given extras.
        val launched = app.answer(pg, Activity.RESULT_OK, mapOf("response" to "txnId=T1&Status=SUCCESS"))

        assertEquals(GPAY, launched.`package`)
        // The gateway formats the amount in hundredths: 12_345 gives am=123.45.
        assertEquals("upi://pay?pa=merchant@valdano&am=123.45&tr=ORDER1", launched.dataString)
        val (code, data) = result(merchant, pg)
        assertEquals(Activity.RESULT_OK, code)
        // The app's "response" extra arrives unchanged inside the JSON held in key_txn_result.
        assertEquals("txnId=T1&Status=SUCCESS", org.json.JSONObject(data!!.getStringExtra("key_txn_result")!!).getString("response"))
    }

    @Test
    fun userWhoCancelsInTheAppGetsTheFailedMap() {
        init()
        app.installUpiApp(GPAY, "GPay", 1)
        val (merchant, pg) = upiIntent()
        app.answer(pg, Activity.RESULT_CANCELED)
        val (code, data) = result(merchant, pg)
        assertEquals(Activity.RESULT_CANCELED, code)
        // A cancel in the app becomes RESULT_CANCELED with a fixed FAILED status map.
        assertEquals("""{"status":"FAILED"}""", data!!.getStringExtra("key_txn_result"))
    }

    @Test
    fun collectFinishesAtOnce() {
        init()
        // A collect request launches no app, so result is read straight after the gateway's answer
        // without calling app.answer.
        val (merchant, pg) = pay {
            val mode = UpiCollectPaymentMode(UpiCollectDetails.VPA("user@bank"), "for order 2")
            PhonePeKt.startTransaction(it, TransactionRequest("ORDER2", gateway.createOrder("ORDER2", 100), mode), 7)
        }
        val (code, data) = result(merchant, pg)
        assertEquals(Activity.RESULT_OK, code)
        assertEquals("OK", data!!.getStringExtra("key_txn_result"))
    }

    @Test
    fun refusedTokenAndMissingAppEndInErrors() {
        init()
        val (merchant, pg) = pay {
            // This token was never made by createOrder, so the gateway answers 401 INVALID_TOKEN
            // and the SDK reports ERROR_B2B_API_RETURNED_ERROR.
            PhonePeKt.startTransaction(it, TransactionRequest("ORDER3", "UNKNOWN-TOKEN", UpiIntentPaymentMode(GPAY)), 7)
        }
        val (code, data) = result(merchant, pg)
        assertEquals(Activity.RESULT_CANCELED, code)
        assertEquals("ERROR_B2B_API_RETURNED_ERROR", data!!.getStringExtra("key_error_code"))

        // GPay was never installed in this test, so the second payment fails on the missing target
        // app.
        val (merchant2, pg2) = upiIntent()
        assertEquals("ERROR_APP_NOT_FOUND_WITH_GIVEN_PACKAGE_NAME", result(merchant2, pg2).second!!.getStringExtra("key_error_code"))
    }

    @Test
    fun jsonRequestPaysWithItsTargetApp() {
        init()
        app.installUpiApp(GPAY, "GPay", 1)
        val (merchant, pg) = pay {
            val json = """{"paymentMode":{"type":"UPI_INTENT","targetApp":"$GPAY"}}"""
            // This request form carries the payment mode as raw JSON plus the target package,
            // instead of a typed mode object.
            PhonePeKt.startTransaction(it, JsonTransactionRequest("ORDER4", gateway.createOrder("ORDER4", 500), json, GPAY), 7)
        }
        val launched = app.answer(pg, Activity.RESULT_OK, mapOf("Status" to "SUCCESS"))
        // An amount of 500 formats as 5.00.
        assertEquals("upi://pay?pa=merchant@valdano&am=5.00&tr=ORDER4", launched.dataString)
        assertEquals(Activity.RESULT_OK, result(merchant, pg).first)
    }
}
