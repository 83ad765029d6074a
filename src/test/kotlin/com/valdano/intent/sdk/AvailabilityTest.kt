/*
 * Tests the availability check against a fake gateway and app. The check answers once with the
 * gateway's code. When the gateway is slow, it answers true/SUCCESS at the configured timeout.
 * When the check is disabled, it answers from local checks with no gateway call. Each test first
 * loads a startup config and waits until its expiry key is stored, so the check sees that config.
 */
package com.valdano.intent.sdk

import android.os.Looper
import com.valdano.intent.sdk.api.AvailabilityCheckRequest
import com.valdano.intent.sdk.api.CheckPhonePeAvailabilityCallback
import com.valdano.intent.sdk.api.PhonePe
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import java.time.Duration
import java.util.Collections

class AvailabilityTest : SdkTestBase() {

    /**
     * A synchronised list, so callbacks from other threads can append while the test reads it.
     */
    private val answers: MutableList<String> = Collections.synchronizedList(mutableListOf())

    private fun check() = PhonePe.checkAvailability(
        AvailabilityCheckRequest("order-42", mapOf("X-MERCHANT" to "M1")),
        object : CheckPhonePeAvailabilityCallback {
            override fun onResponse(isAvailable: Boolean, responseCode: String) {
                answers += "$isAvailable/$responseCode"
            }
        })

    private fun initWithConfig(config: String) {
        gateway.startupConfig = JSONObject(config)
        init()
        // The validity key is written once the fetched config is stored.
        idleUntil { preferences().contains("sdk_config_valid_till_ms") }
    }

    @Test
    fun answersOnceWithTheGatewaysAnswer() {
        initWithConfig("""{"availabilityCheck":{"timeoutMs":300},"validForMs":60000}""")
        app.install()
        gateway.available = false
        gateway.availabilityCode = "NOT_ELIGIBLE"
        check()
        assertTrue(idleUntil { answers.isNotEmpty() })
        // Runs the main looper past the 300 ms timeout to show that the timeout adds no second
        // answer.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400))
        assertEquals(listOf("false/NOT_ELIGIBLE"), answers)
        assertTrue("POST /v3/availabilitycheck" in gateway.calls)
    }

    @Test
    fun aSlowGatewayIsAnsweredByTheConfiguredTimeout() {
        initWithConfig("""{"availabilityCheck":{"timeoutMs":200},"validForMs":60000}""")
        app.install()
        gateway.available = false
        gateway.availabilityDelayMs = 800
        check()
        // At 150 ms the 200 ms timeout has not fired yet, so there is still no answer.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(150))
        assertEquals(emptyList<String>(), answers)
        // At 210 ms the timeout has fired and answered true/SUCCESS, even though the gateway will
        // say false.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(60))
        assertEquals(listOf("true/SUCCESS"), answers)
        // Waits past the 800 ms gateway delay to show that the late gateway answer is dropped.
        Thread.sleep(1_000)
        assertEquals(listOf("true/SUCCESS"), answers)
    }

    @Test
    fun disabledCheckMissingAppAndUnregisteredAccountAnswerWithoutACall() {
        initWithConfig("""{"availabilityCheck":{"enabled":false},"validForMs":60000}""")
        check()
        app.installUpiApp("com.valdano.payapp", "Valdano Pay", 1, upi = false)
        check()
        app.install()
        check()
        // No app gives NOT_INSTALLED; the app without UPI gives UPI_NOT_REGISTERED; the full app
        // gives SUCCESS.
        assertEquals(listOf("false/PHONEPE_APP_NOT_INSTALLED", "false/UPI_NOT_REGISTERED", "true/SUCCESS"), answers)
        // With the check disabled, none of the three answers contacts the gateway.
        assertTrue(gateway.calls.none { it.contains("availability") })
    }
}
