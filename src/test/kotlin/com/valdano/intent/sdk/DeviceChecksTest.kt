/*
 * Tests the public device checks against a fake payment app. The checks are installed apps, UPI
 * registration, mandate support, user validation, the version code and the UPI app list. The tests
 * also cover how test and simulator environments change those answers. Each callback helper idles
 * until its answer arrives and returns it, or null if none came.
 */
package com.valdano.intent.sdk

import app.storage.LocalStore
import com.valdano.intent.sdk.api.PhonePe
import com.valdano.intent.sdk.api.ShouldShowMandateCallback
import com.valdano.intent.sdk.api.ShouldShowMandateCallbackResult
import com.valdano.intent.sdk.api.ShowPhonePeCallback
import com.valdano.intent.sdk.api.UPIApplicationInfo
import com.valdano.intent.sdk.api.UserValidityCallback
import com.valdano.intent.sdk.api.models.PhonePeEnvironment
import core.EventTracker
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class DeviceChecksTest : SdkTestBase() {

    private fun isRegistered(): Boolean? {
        var answer: Boolean? = null
        PhonePe.isUPIAccountRegistered(object : ShowPhonePeCallback {
            override fun onResponse(phonePeShouldShow: Boolean) {
                answer = phonePeShouldShow
            }
        })
        idleUntil { answer != null }
        return answer
    }

    private fun mandate(): String? {
        var answer: ShouldShowMandateCallbackResult? = null
        PhonePe.isMandateSupported(object : ShouldShowMandateCallback {
            override fun onResponse(result: ShouldShowMandateCallbackResult) {
                answer = result
            }
        })
        idleUntil { answer != null }
        return answer?.let { "${it.isSingleMandateSupported}/${it.isRecurringMandateSupported}" }
    }

    private fun validate(phoneNumber: String): String? {
        var answer: String? = null
        PhonePe.validateUser(phoneNumber, object : UserValidityCallback {
            override fun onResponse(userStatus: String) {
                answer = userStatus
            }
        })
        idleUntil { answer != null }
        return answer
    }

    /**
     * Order is PhonePe, GooglePay, Paytm with true, then the same three with false, so index 4 is
     * GooglePay with false.
     */
    private fun installed() = listOf(true, false).flatMap {
        listOf(PhonePe.isPhonePeAppInstalled(it), PhonePe.isGooglePayAppInstalled(it), PhonePe.isPayTMAppInstalled(it))
    }

    @Test
    fun appsAreInstalledWithOrWithoutUpi() {
        init()
        // Nothing is installed yet, so all six answers are false.
        assertEquals(List(6) { false }, installed())
        app.install()
        app.installUpiApp("com.google.android.apps.nbu.paisa.user", "GPay", 1, upi = false)
        // GPay without UPI is false with true and true with false, so the true argument also
        // requires UPI.
        assertEquals(listOf(true, false, false, true, true, false), installed())
    }

    @Test
    fun registeredCombinesRegistrationShouldShowAndTheConfigFlag() {
        init()
        // The answer is true only with the app installed and shouldShow true, unless the config
        // flag turns that check off.
        assertEquals(false, isRegistered())
        app.install()
        assertEquals(true, isRegistered())
        app.shouldShow = false
        assertEquals(false, isRegistered())
        // With the config flag off, shouldShow=false is ignored and the answer is true again.
        preferences().edit().putBoolean("sdk_config_is_should_show_enabled", false).commit()
        assertEquals(true, isRegistered())
    }

    @Test
    fun installedAppWithoutUpiIsNotRegistered() {
        init()
        app.installUpiApp("com.valdano.payapp", "Valdano Pay", 1, upi = false)
        assertEquals(false, isRegistered())
    }

    @Test
    fun mandateIsSupportedOnlyForALoggedInUserWithALinkedAccount() {
        init()
        assertEquals("false/false", mandate())
        app.install()
        // A logged-in user with a linked account gets single mandate support but not recurring.
        assertEquals("true/false", mandate())
        app.linkedUpiBankAccount = false
        // Without a linked account, both answers drop to false.
        assertEquals("false/false", mandate())
    }

    @Test
    fun userIsValidOnlyWhenTheAppKnowsTheNumber() {
        init()
        app.install()
        app.knownNumbers += "9999999999"
        assertEquals("VALID", validate("9999999999"))
        assertEquals("INVALID", validate("8888888888"))
        // The stored event log records the VALIDATE_USER name but not the phone number checked.
        val events = LocalStore().getSharedPreferences().getString(EventTracker.EVENTS_KEY, "")!!
        assertTrue(events.contains("VALIDATE_USER") && !events.contains("9999999999"))
    }

    @Test
    fun testModeAnswersWithoutTheApp() {
        // In UAT no app is installed, yet all three checks answer positively.
        init(PhonePeEnvironment.UAT)
        assertEquals(true, isRegistered())
        assertEquals("true/true", mandate())
        assertEquals("VALID", validate("8888888888"))
    }

    @Test
    fun versionCodeAndUpiAppsReportTheInstalledApps() {
        init()
        // -1 while the payment app is absent, as AppInfoProvider.getVersionCode returns for a
        // missing package.
        assertEquals(-1L, PhonePe.getPhonePeAppVersionCode())
        app.install(versionCode = 400_100L)
        app.installUpiApp("net.one97.paytm", "Paytm", 77)
        assertEquals(400_100L, PhonePe.getPhonePeAppVersionCode())
        assertEquals(
            setOf(UPIApplicationInfo("com.valdano.payapp", "Valdano Pay", 400_100L), UPIApplicationInfo("net.one97.paytm", "Paytm", 77)),
            PhonePe.getUpiApps().toSet()
        )
    }

    @Test
    fun simulatorEnvironmentTalksToTheSimulatorApp() {
        init(PhonePeEnvironment.SIMULATOR_UAT)
        app.install()
        // In this environment the payment app is not the target app, so it reads as not installed.
        assertEquals(false, PhonePe.isPhonePeAppInstalled(false))
        app.install("com.valdano.payapp.simulator")
        // Installing the simulator package makes the user registered.
        assertEquals(true, isRegistered())
    }
}
