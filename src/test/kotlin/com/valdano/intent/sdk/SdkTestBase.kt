package com.valdano.intent.sdk

import android.content.Intent
import android.os.Bundle
import android.os.Looper
import androidx.appcompat.app.AppCompatActivity
import com.valdano.intent.sdk.api.PhonePeKt
import com.valdano.intent.sdk.api.models.PhonePeEnvironment
import com.valdano.intent.sdk.api.ppeInstruments.PhonePeUserAccount
import com.valdano.intent.sdk.api.ppeInstruments.contract.PhonePeUserAccountProvider
import com.valdano.intent.sdk.api.ppeInstruments.models.Instrument
import com.valdano.intent.sdk.api.ppeInstruments.models.InstrumentsResultCode
import com.valdano.intent.sdk.api.ppeInstruments.models.LinkButtonHideReason
import com.valdano.intent.sdk.ui.b2bPg.B2bPgActivity
import core.ObjectFactory
import core.SdkCore
import model.ConfigProvider
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController
import org.robolectric.Shadows.shadowOf
import stubs.GatewayStandIn
import stubs.PaymentAppStandIn
import java.lang.ref.WeakReference
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
abstract class SdkTestBase {
    lateinit var gateway: GatewayStandIn
    lateinit var app: PaymentAppStandIn
    val context get() = RuntimeEnvironment.getApplication()

    @Before
    fun startStandIns() {
        // The reset comes first so a test that never calls init really sees an uninitialised SDK,
        // as the SDK_INIT_NOT_CALLED check relies on.
        SdkCore.objectFactory = null
        ObjectFactory.store.objects.clear()
        gateway = GatewayStandIn()
        // The app gets the gateway so a successful consent answer can grant consent there.
        app = PaymentAppStandIn(gateway)
    }

    @After
    fun stopStandIns() = gateway.close()

    fun init(environment: PhonePeEnvironment = PhonePeEnvironment.RELEASE, appId: String? = null) =
        PhonePeKt.init(context, "MERCHANT1", "FLOW1", environment, false, appId)

    /**
     * Reads the SDK's config storage; tests poll it to see that config arrived, or edit it to
     * change SDK behaviour.
     */
    fun preferences() = ConfigProvider().storage.preferences()

    /** Idles the main looper until [done] holds, while background work runs; false on timeout. */
    fun idleUntil(done: () -> Boolean): Boolean {
        // Each round advances the paused main looper by 1 ms of fake time, then sleeps 5 ms of
        // real time so the gateway's server threads can answer; the loop gives up after 5 real
        // seconds.
        val deadline = System.currentTimeMillis() + 5_000
        while (System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1))
            if (done()) return true
            Thread.sleep(5)
        }
        return false
    }

    /**
     * setup runs the activity through create, start and resume, so its account exists on return.
     */
    fun merchant(): MerchantActivity = Robolectric.buildActivity(MerchantActivity::class.java).setup().get()

    private lateinit var pgIntent: Intent
    lateinit var pgController: ActivityController<B2bPgActivity>

    /** Starts a payment from a merchant screen and runs the SDK's activity it launched. */
    fun pay(start: (MerchantActivity) -> Unit): Pair<MerchantActivity, B2bPgActivity> {
        val merchant = merchant()
        start(merchant)
        // Kept in a field because result must later hand this same intent back as the request.
        pgIntent = shadowOf(merchant).nextStartedActivityForResult.intent
        pgController = Robolectric.buildActivity(B2bPgActivity::class.java, pgIntent).setup()
        val pg = pgController.get()
        // Waits until the activity has finished or its loading flag has turned false; a timeout is
        // not asserted here, so pay still returns.
        idleUntil { pg.isFinishing || pg.b2BPgBaseViewModel.loadingLiveData.value == false }
        return merchant to pg
    }

    /** Hands the SDK activity's result back to the merchant, as Android does when it finishes. */
    fun result(merchant: MerchantActivity, pg: B2bPgActivity): Pair<Int, Intent?> {
        // Fails the test if the SDK activity has not finished within the 5 second limit.
        assertTrue(idleUntil { pg.isFinishing })
        // Robolectric does not pass the result on by itself; this routes the finished activity's
        // code and intent into the merchant's onActivityResult.
        shadowOf(merchant).receiveResult(pgIntent, shadowOf(pg).resultCode, shadowOf(pg).resultIntent)
        // single fails the test if no result or more than one was recorded.
        return merchant.results.single()
    }
}

/** The merchant app's screen: it records what the SDK answers. */
class MerchantActivity : AppCompatActivity(), PhonePeUserAccountProvider {
    val results = mutableListOf<Pair<Int, Intent?>>()
    /**
     * One string per provider callback, in call order, such as "ready:SUCCESS" or
     * "hideLink:CONSENT_GRANTED", so tests can compare whole sequences.
     */
    val events = mutableListOf<String>()
    var instruments: List<Instrument>? = null
    lateinit var account: PhonePeUserAccount

    override fun onCreate(savedInstanceState: Bundle?) {
        // Set before super.onCreate so AppCompatActivity builds its window with an AppCompat
        // theme.
        setTheme(androidx.appcompat.R.style.Theme_AppCompat_Light_NoActionBar)
        super.onCreate(savedInstanceState)
        // Built in onCreate, so every new merchant screen, including a recreated one, gets its own
        // account using this activity as provider.
        account = PhonePeUserAccount(this, WeakReference(this))
    }

    @Deprecated("the SDK answers through startActivityForResult")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        results += resultCode to data
    }

    override fun onInstrumentsReady(resultCode: InstrumentsResultCode, instruments: List<Instrument>?, additionalInfo: String?) {
        this.instruments = instruments
        events += "ready:$resultCode"
    }

    override fun showLinkButton() {
        events += "showLink"
    }

    override fun hideLinkButton(reason: LinkButtonHideReason) {
        events += "hideLink:$reason"
    }

    override fun onConsentGiven() {
        events += "consentGiven"
    }

    override fun onConsentNotGiven() {
        events += "consentNotGiven"
    }
}
