package com.valdano.intent.sdk.api.ppeInstruments

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.Uri
import android.os.Bundle
import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.annotation.UiThread
import androidx.annotation.VisibleForTesting
import androidx.annotation.WorkerThread
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.valdano.intent.sdk.api.MerchantAPI
import com.valdano.intent.sdk.api.PhonePeInitException
import com.valdano.intent.sdk.api.ppeInstruments.contract.PhonePeUserAccountProvider
import com.valdano.intent.sdk.api.ppeInstruments.helpers.PhonePeInstrumentHelper
import com.valdano.intent.sdk.api.ppeInstruments.models.Instrument
import com.valdano.intent.sdk.api.ppeInstruments.models.InstrumentsResultCode
import com.valdano.intent.sdk.api.ppeInstruments.models.LinkButtonHideReason
import core.ObjectFactory
import core.ResultCallback
import core.SdkCore
import model.ConfigProvider
import model.JsonMap
import data.UserMappingResponse
import app.logging.Logger.logInfo
import network.ApiResultHolder
import network.InstrumentsApi
import org.json.JSONArray
import org.json.JSONObject
import app.constraints.OneClickPaymentMethod
import app.constraints.UserMappingIdMethod
import app.sdkdata.InstrumentItem
import sdkdata.InstrumentsResponseType
import app.sdkdata.SdkDataPayload
import analytics.AnalyticsEvent
import utils.BridgeInitializer
import utils.MerchantCallbackName
import utils.initAnalytics
import utils.sendEvent
import utils.sendMerchantCallbackEvent
import utils.sendSdkEvent
import java.lang.ref.WeakReference
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.coroutines.suspendCoroutine
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Bundle keys shared by onSaveInstanceState and onRestoreInstanceState; both methods must use the
 * same key for each value.
 */
const val KEY_INTENT_LAUNCHED = "com.valdano.intent.sdk.isIntentLaunched"
const val KEY_TOKEN = "com.valdano.intent.sdk.token"
const val KEY_INTENT_URI = "com.valdano.intent.sdk.intentUrl"
const val KEY_OBJECT_FACTORY = "com.valdano.intent.sdk.objectFactory"

/**
 * The activity is held only weakly, so the result launcher, the coroutine launch and every
 * UI-thread notification are skipped silently once it has been collected.
 */
class PhonePeUserAccount(
    private val callback: PhonePeUserAccountProvider,
    private val activityRef: WeakReference<AppCompatActivity>
) {

    companion object {
        private const val TAG = "PhonePeUserAccount"
        /**
         * Two schemes exist: the regular one is used when SdkCore.isSpinActive is false and the
         * simulator one when it is true; the consent URL check and the resolvability probe both
         * pick between them this way.
         */
        private const val CONSENT_INTENT_URI = "ppe://linkinstruments"
        private const val SIM_INTENT_URI = "ppesim://linkinstruments"
        private const val ONE_CLICK_PAY = "ONE_CLICK_PAY"
        /**
         * Preference keys read from ConfigProvider storage; if they are absent, the feature flag
         * defaults to true and the API timeout defaults to 3000 ms.
         */
        private const val PAY_OPTIONS_IS_ENABLED = "payment_options_is_enabled"
        private const val PAY_OPTIONS_API_TIMEOUT = "payment_options_api_timeout"
        private const val PHONEPE_APP_RETURNED_RESULT = "PHONEPE_APP_RETURNED_RESULT"
        private const val PHONEPE_APP_LAUNCHED = "PHONEPE_APP_LAUNCHED"
    }

    /**
     * Registered in the constructor because registerForActivityResult has to be called before the
     * activity is started; if the activity is already gone this stays null and the launch in
     * linkPhonePe does nothing. The callback clears intentLaunched first, so a new linkPhonePe
     * call is accepted whatever the outcome.
     */
    private val resultLauncher: ActivityResultLauncher<Intent>? = activityRef.get()?.registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result: ActivityResult ->

        intentLaunched.set(false)

        logInfo(TAG, "got result from ppe app")
        val resultCodeStr = result.resultCode.toString()
        val resultData = result.data
        val extras = resultData?.extras
        // Null when the returned intent has no data or no "Status" extra; the event then records
        // an empty resultData.
        val status = extras?.getString("Status")
        val additionalInfoMap = mutableMapOf(
            "resultCodeStr" to resultCodeStr,
            "resultData" to status.orEmpty()
        )
        sendEvent(PHONEPE_APP_RETURNED_RESULT, additionalInfoMap)

        // Outcome table: RESULT_OK with "SUCCESS" means consent was given and instruments are
        // fetched again; RESULT_OK with any other status, including null, hides the button as
        // CONSENT_LIMIT_BREACHED; any other code, e.g. RESULT_CANCELED, reports consent not given.
        if (result.resultCode == Activity.RESULT_OK) {
            if (status == "SUCCESS") {
                sendMerchantCallbackEvent(MerchantCallbackName.ON_CONSENT_GIVEN)
                activityRef.get()?.runOnUiThread {
                    notifyConsentGiven(this)
                }
                // Re-runs the full pre-check and fetch with the stored token, so after recreation
                // the token must have been restored first; an empty token ends in INVALID_TOKEN.
                getUserInstruments(token = token)
            } else {
                sendHideLinkButtonCallback(linkButtonHideReason = LinkButtonHideReason.CONSENT_LIMIT_BREACHED)
            }
        } else {
            activityRef.get()?.runOnUiThread {
                notifyConsentNotGiven(this)
            }
        }
    }

    /**
     * Must be forwarded from the host's onSaveInstanceState. objectFactory is written only when
     * initialized, because reading an unset lateinit property throws.
     */
    @MerchantAPI
    fun onSaveInstanceState(outState: Bundle) {
        outState.putString(KEY_INTENT_URI, intentUrl)
        outState.putString(KEY_TOKEN, token)
        outState.putBoolean(KEY_INTENT_LAUNCHED, intentLaunched.get())
        if (::objectFactory.isInitialized) {
            outState.putParcelable(KEY_OBJECT_FACTORY, objectFactory)
        }
    }

    @MerchantAPI
    fun onRestoreInstanceState(savedInstanceState: Bundle) {
        // Missing keys restore as an empty string or false, the same values a fresh instance
        // starts with.
        intentUrl = savedInstanceState.getString(KEY_INTENT_URI).orEmpty()
        token = savedInstanceState.getString(KEY_TOKEN).orEmpty()
        intentLaunched.set(savedInstanceState.getBoolean(KEY_INTENT_LAUNCHED))
        // the object factory is only saved once it has been set
        savedInstanceState.getParcelable<ObjectFactory>(KEY_OBJECT_FACTORY)?.let { objectFactory = it }
    }

    /**
     * Set by getUserInstruments or by a restore; linkPhonePe, isInvalidConsentUrl and
     * appCommRequiredForOCP read it and throw UninitializedPropertyAccessException if neither has
     * run yet.
     */
    lateinit var objectFactory: ObjectFactory

    /**
     * True while a consent activity launched by linkPhonePe has not yet returned; it is saved and
     * restored so a recreated screen still rejects a second launch.
     */
    private val intentLaunched = AtomicBoolean(false)

    /**
     * Re-evaluated on every read, so it follows the current simulator state rather than the state
     * at construction.
     */
    private val appCommRequiredForOCP: Boolean
        get() = !SdkCore.isSpinActive(objectFactory)

    private var token: String = ""
    private var intentUrl: String = ""

    init {
        initAnalytics()
    }

    /**
     * The checks run in order and the first failure wins. For example, an empty token with the app
     * also missing reports INVALID_TOKEN. The SDK-initialised check comes first because
     * objectFactory is not touched before it. Success is never reported here; it arrives later
     * from the coroutine.
     */
    @MerchantAPI
    @Throws(PhonePeInitException::class)
    fun getUserInstruments(token: String) {
        if (!SdkCore.isInitialized()) {
            sendInstrumentsReadyCallback(InstrumentsResultCode.SDK_INIT_NOT_CALLED)
            return
        }
        // Replaced on every call, so a later link or refetch uses the factory current at this
        // call.
        objectFactory = SdkCore.getObjectFactory()
        this.token = token
        SdkCore.setPrimerToken(token)
        logInfo(TAG, "getUserInstruments called")
        sendSdkEvent(AnalyticsEvent.SDK_GET_SAVED_INSTRUMENTS)

        // Used only to probe whether the installed app handles the scheme; the link actually
        // launched later comes from the server response.
        val consentLink = if (!SdkCore.isSpinActive(objectFactory)) {
            CONSENT_INTENT_URI
        } else {
            SIM_INTENT_URI
        }

        val resultCode = when {
            token.isEmpty() -> {
                InstrumentsResultCode.INVALID_TOKEN
            }

            !BridgeInitializer.isAppInstalled(objectFactory) -> {
                InstrumentsResultCode.APP_NOT_INSTALLED
            }

            // A missing preference counts as enabled; only an explicit false blocks the feature.
            !objectFactory.get(ConfigProvider::class.java).storage.getPreferences()
                .getBoolean(PAY_OPTIONS_IS_ENABLED, true) -> {
                InstrumentsResultCode.FEATURE_NOT_ENABLED
            }

            !isNetworkAvailable(objectFactory) -> {
                InstrumentsResultCode.NETWORK_UNAVAILABLE
            }

            // Checked after the network check, so a collected activity with no network reports
            // NETWORK_UNAVAILABLE.
            activityRef.get() == null -> {
                InstrumentsResultCode.ACTIVITY_WEAK_REF_DESTROYED
            }

            !isLinkRequestResolvable(
                packageName = BridgeInitializer.getPackageName(objectFactory),
                consentLink = consentLink
            ) -> {
                InstrumentsResultCode.OLD_APP
            }

            else -> null
        }

        // Only pre-check failures are reported synchronously from here.
        if (resultCode != null) {
            logInfo(TAG, "pre-checks failed with $resultCode")
            sendInstrumentsReadyCallback(resultCode)
            return
        }

        logInfo(TAG, "pre-checks passed")

        // If the activity is collected between the check above and this line, nothing is launched
        // and no callback follows; work in lifecycleScope is also cancelled when that lifecycle is
        // destroyed.
        val lifeCycleScope = activityRef.get()?.lifecycleScope
        lifeCycleScope?.launch(Dispatchers.IO) {
            startGetInstrumentsApiCall(getUserMappingId())
        }
    }

    /**
     * Depends on intentUrl having been stored by handleConsentNotGranted or restored; with an
     * empty intentUrl the button is hidden as INVALID_CONSENT_URL. URL validity is checked first,
     * then resolvability, then the duplicate guard.
     */
    @MerchantAPI
    @Throws(PhonePeInitException::class)
    fun linkPhonePe() {
        logInfo(TAG, "link ppe account called with $intentUrl uri")
        sendSdkEvent(
            AnalyticsEvent.LINK_SAVED_INSTRUMENTS_STARTED,
            mapOf("intentUri" to intentUrl)
        )

        if (isInvalidConsentUrl(url = intentUrl)) {
            sendHideLinkButtonCallback(linkButtonHideReason = LinkButtonHideReason.INVALID_CONSENT_URL)
            return
        }

        if (!isLinkRequestResolvable(
                packageName = BridgeInitializer.getPackageName(objectFactory),
                consentLink = intentUrl
            )
        ) {
            sendHideLinkButtonCallback(linkButtonHideReason = LinkButtonHideReason.PPE_APP_NOT_FOUND_TO_HANDLE_INTENT)
            return
        }

        logInfo(TAG, "all good in link method")

        // A second call while a launch is pending reports DUPLICATE_INTENT_LAUNCH with the URL
        // instead of opening the app again.
        if (intentLaunched.get()) {
            sendInstrumentsReadyCallback(
                InstrumentsResultCode.DUPLICATE_INTENT_LAUNCH,
                additionalInfo = intentUrl
            )
            return
        } else {
            intentLaunched.set(true)
        }

        logInfo(TAG, "launching intent to take consent")
        val request = getIntent(
            packageName = BridgeInitializer.getPackageName(objectFactory),
            consentLink = intentUrl
        )

        val host = request.data?.host
        val intentSchema = request.data?.scheme
        val isResultLauncherNull = resultLauncher == null
        val additionalInfoMap = mutableMapOf(
            "intentUri" to intentUrl,
            "intentHost" to host.orEmpty(),
            "intentSchema" to intentSchema.orEmpty(),
            "isResultLauncherNull" to isResultLauncherNull.toString()
        )
        sendEvent(PHONEPE_APP_LAUNCHED, additionalInfoMap)
        resultLauncher?.launch(request)
    }

    /**
     * In simulator mode the stored mapping id is returned with no SDK call; otherwise the response
     * JSON is parsed and "mappingId" read, which may be null.
     */
    private suspend fun getUserMappingId(): String? {
        if (SdkCore.isSpinActive(objectFactory)) {
            return objectFactory.simulatorMappingId
        }
        // Turns the callback-based runMethod into a suspension; this coroutine waits until the
        // callback wrapping cont resumes it.
        val response: String = suspendCoroutine { cont ->
            SdkCore.runMethod(objectFactory, UserMappingIdMethod(objectFactory), ResultCallback(cont))
        }
        return JsonMap.fromJsonString(response, objectFactory, UserMappingResponse::class.java)
            .get("mappingId") as String?
    }

    /**
     * The mapping-id lookup runs as the argument, before this function starts, so the timeout
     * covers only the API fetch and its handling.
     */
    private suspend fun startGetInstrumentsApiCall(mappingId: String?): String? {
        val timeout = objectFactory.get(ConfigProvider::class.java).storage.getPreferences()
            .getLong(PAY_OPTIONS_API_TIMEOUT, 3000)
        // On expiry the block is cancelled and null is returned; getUserInstruments ignores the
        // returned value.
        return withTimeoutOrNull(timeout) {
            val result = InstrumentsApi(objectFactory).fetch(mappingId)
            handleApiResponse(result.payload, result)
        }
    }

    /**
     * Maps the payload "type" to an enum. A missing type becomes "", which valueOf rejects, and
     * the match is case-sensitive, so "saved_instruments" also becomes UNEXPECTED. The returned
     * "SUCCESS"/"FAILED" only flows back through startGetInstrumentsApiCall.
     */
    private suspend fun handleApiResponse(sdkDataPayload: SdkDataPayload, result: ApiResultHolder): String {
        val type = sdkDataPayload.get("type") as String? ?: ""
        val responseType = try {
            InstrumentsResponseType.valueOf(type)
        } catch (e: IllegalArgumentException) {
            InstrumentsResponseType.UNEXPECTED
        }
        // Every branch ends in a merchant callback: show link button or INVALID_API_RESPONSE,
        // instruments ready, or INVALID_API_RESPONSE with the result code and message.
        when (responseType) {
            InstrumentsResponseType.CONSENT_NOT_GRANTED -> {
                handleConsentNotGranted(sdkDataPayload, result)
                return "SUCCESS"
            }

            InstrumentsResponseType.SAVED_INSTRUMENTS -> {
                processInstruments(sdkDataPayload)
            }

            InstrumentsResponseType.UNEXPECTED -> {
                logInfo(TAG, "unexpected type in response")
                sendInstrumentsReadyCallback(
                    InstrumentsResultCode.INVALID_API_RESPONSE,
                    additionalInfo = "${result.code}, ${result.message}"
                )
                return "FAILED"
            }
        }
        return "SUCCESS"
    }

    /**
     * Converts the payload into merchant Instrument objects, then decides whether a one-click-pay
     * availability check is needed before reporting.
     */
    @Suppress("WeakerAccess")
    @VisibleForTesting
    suspend fun processInstruments(sdkDataPayload: SdkDataPayload) {
        logInfo(TAG, "saved instr type")

        // Already-parsed contents are reused; otherwise they are rebuilt from "instrumentList" and
        // cached back on the payload so a later call skips parsing.
        var instruments: ArrayList<InstrumentItem>? = sdkDataPayload.contents
        if (instruments == null) {
            // contents not parsed yet: rebuild them from the instrument list
            instruments = ArrayList()
            val jsonArray = sdkDataPayload.get("instrumentList") as JSONArray?
            if (jsonArray != null && jsonArray.length() > 0) {
                val itemSize = jsonArray.length()
                for (i in 0 until itemSize) {
                    // Entries that are not JSON objects are skipped, so the list can be shorter
                    // than the array.
                    val instrumentObj = JsonMap.get(jsonArray, i) as JSONObject? ?: continue
                    instruments.add(
                        JsonMap.fromJsonString(
                            instrumentObj.toString(),
                            sdkDataPayload.objectFactory,
                            InstrumentItem::class.java
                        )
                    )
                }
            }
            sdkDataPayload.contents = instruments
        }

        // type, title, logoUrl and priority are cast to non-null types and throw if absent, while
        // subTitle and accountId may be null.
        val instrumentsList = instruments.map { instrument ->
            val instrumentType = instrument.get("type") as String
            val instrumentTitle = instrument.get("title") as String
            val instrumentSubTitle = instrument.get("subTitle") as String?
            val instrumentLogoUrl = instrument.get("logoUrl") as String
            val instrumentAccountId = instrument.get("accountId") as String?
            val instrumentAvailable = instrument.isAvailable()
            // Any numeric priority is accepted and truncated by toInt, e.g. 2.7 becomes 2.
            val instrumentPriority = instrument.get("priority") as Number

            Instrument(
                instrumentType,
                instrumentTitle,
                instrumentSubTitle,
                instrumentLogoUrl,
                instrumentAccountId,
                instrumentAvailable,
                instrumentPriority.toInt()
            )
        }.toMutableList()

        // Read as a boxed Int; a null or missing value later counts as 0.
        val amountToCheck: Int? = sdkDataPayload.getDataForSdk().get("amountToCheck") as Int?

        val subEntityId: String? = sdkDataPayload.getDataForSdk().get("subEntityId") as String?

        val appCommRequireOCPCheck =
            appCommRequiredForOCP && (amountToCheck ?: 0) > 0 && !subEntityId.isNullOrBlank() &&
                    PhonePeInstrumentHelper.isOneClickInstrumentPresent(instrumentsList)

        // The one-click check runs only if all four hold: not in simulator mode, amount above
        // zero, non-blank subEntityId, and a one-click instrument in the list. For example, amount
        // 0 reports SUCCESS at once with appCommRequired false.
        if (!appCommRequireOCPCheck) {
            logInfo(TAG, "app comm not required")
            sendInstrumentsReadyCallback(InstrumentsResultCode.SUCCESS, instrumentsList, appCommRequired = false)
        } else {
            checkOcpAvailability(sdkDataPayload, instrumentsList)
        }

        // Sent after the instruments-ready callback in both branches, because checkOcpAvailability
        // suspends until it has reported.
        sendHideLinkButtonCallback(linkButtonHideReason = LinkButtonHideReason.CONSENT_GRANTED)
    }

    private suspend fun checkOcpAvailability(
        sdkDataPayload: SdkDataPayload,
        instrumentsList: List<Instrument>
    ) {
        logInfo(TAG, "app comm required")
        // The same two values are read again with defaults "" and 0, and the amount is widened to
        // Long for the request.
        val subEntityId = sdkDataPayload.getDataForSdk().get("subEntityId") as String? ?: ""
        val amountToCheck: Int = sdkDataPayload.getDataForSdk().get("amountToCheck") as Int? ?: 0
        val ocpRequest = OneClickPaymentMethod(objectFactory, subEntityId, amountToCheck.toLong())
        val response: String = suspendCoroutine { cont ->
            SdkCore.runMethod(objectFactory, ocpRequest, ResultCallback(cont))
        }

        // Decided solely from the raw string returned by the one-click method.
        val isOcpPayPossible = OneClickPaymentMethod.isOneClickEnabled(response)

        logInfo(TAG, "isOcpPayPossible = $isOcpPayPossible")
        // The result is SUCCESS whether or not one-click payment turns out possible.
        val resultCode = InstrumentsResultCode.SUCCESS
        var updatedInstrumentsList = instrumentsList
        // Only upgrades availability: when one-click payment is possible, ONE_CLICK_PAY entries
        // are marked available; otherwise the server's availability values are reported as they
        // are.
        if (isOcpPayPossible) {
            updatedInstrumentsList = instrumentsList.map {
                if (it.type == ONE_CLICK_PAY) {
                    logInfo(TAG, "update OCP instrument")
                    it.updateAvailability(true)
                } else {
                    it
                }
            }
        }
        sendInstrumentsReadyCallback(resultCode, updatedInstrumentsList, appCommRequired = true)
    }

    /**
     * Runs on the IO coroutine. It stores the server's consent URL for linkPhonePe, then reports
     * INVALID_API_RESPONSE for a bad URL or posts showLinkButton for a good one.
     */
    @WorkerThread
    @Suppress("WeakerAccess")
    @VisibleForTesting
    internal fun handleConsentNotGranted(
        sdkDataPayload: SdkDataPayload,
        result: ApiResultHolder
    ) {
        logInfo(TAG, "consent not granted type")
        // A missing URL becomes an empty string, which isInvalidConsentUrl always rejects.
        intentUrl = sdkDataPayload.get("intentUrl") as String? ?: ""
        if (isInvalidConsentUrl(url = intentUrl)) {
            logInfo(TAG, "invalid consent url")
            sendInstrumentsReadyCallback(InstrumentsResultCode.INVALID_API_RESPONSE, additionalInfo = result.message)
        } else {
            logInfo(
                TAG,
                "all good in getUserInstruments(consent not given), giving callback to show link button"
            )
            sendMerchantCallbackEvent(MerchantCallbackName.SHOW_LINK_BUTTON)
            activityRef.get()?.runOnUiThread {
                notifyShowLinkButton(this)
            }
        }
    }

    // the link has to use the scheme of the current mode (regular app or simulator)
    @Suppress("WeakerAccess")
    @VisibleForTesting
    fun isInvalidConsentUrl(url: String): Boolean {
        return url.isEmpty() || (!SdkCore.isSpinActive(objectFactory) && !url.startsWith(CONSENT_INTENT_URI)) ||
                (SdkCore.isSpinActive(objectFactory) && !url.startsWith(SIM_INTENT_URI))
    }

    /**
     * Setting the package makes the intent explicit, so only that app can handle the link.
     */
    private fun getIntent(packageName: String, consentLink: String): Intent {
        val uri = Uri.parse(consentLink)
        val intent = Intent().apply {
            setData(uri)
            setPackage(packageName)
        }
        return intent
    }

    /**
     * Resolvable when at least one activity matches; a null result counts as none.
     */
    private fun isLinkRequestResolvable(packageName: String, consentLink: String): Boolean {
        val intent = getIntent(packageName, consentLink)
        val activities = BridgeInitializer.queryIntentActivities(objectFactory, intent)
        return !activities.isNullOrEmpty()
    }

    private fun isNetworkAvailable(objectFactory: ObjectFactory): Boolean {
        val connectivityManager =
            objectFactory.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // Null when there is no active network; a connection that is still being set up counts as
        // available.
        val activeNetworkInfo = connectivityManager.activeNetworkInfo
        return activeNetworkInfo != null && activeNetworkInfo.isConnectedOrConnecting
    }

    @UiThread
    private fun notifyConsentGiven(pa: PhonePeUserAccount) {
        pa.callback.onConsentGiven()
    }

    @UiThread
    private fun notifyConsentNotGiven(pa: PhonePeUserAccount) {
        sendMerchantCallbackEvent(MerchantCallbackName.ON_CONSENT_NOT_GIVEN)
        pa.callback.onConsentNotGiven()
    }

    @UiThread
    private fun notifyInstrumentsReady(
        pa: PhonePeUserAccount,
        resultCode: InstrumentsResultCode,
        instruments: List<Instrument>?,
        aInfo: String?
    ) {
        pa.callback.onInstrumentsReady(resultCode, instruments, aInfo)
    }

    /**
     * Builds an analytics summary before posting the merchant callback. For example, 3 instruments
     * with 2 available and the last ONE_CLICK_PAY unavailable give "3", "2" and "false"; null
     * instruments give "0", "0" and "false".
     */
    private fun sendInstrumentsReadyCallback(
        resultCode: InstrumentsResultCode,
        instruments: List<Instrument>? = null,
        additionalInfo: String? = null,
        appCommRequired: Boolean? = null
    ) {
        logInfo(
            TAG, "sending instruments ready callback with code = $resultCode, " +
                    "instrumentsSize = ${instruments?.size}, additionalInfo = $additionalInfo"
        )

        val instrumentsSize = instruments?.size ?: 0
        // Any instrument list that is null reports counts of zero.
        val enabledInstruments = instruments?.map {
            it.isAvailable
        }
        val enabledInstrumentsSize = enabledInstruments?.count { it } ?: 0
        val resultCodeStr = resultCode.name
        val instrumentsSizeStr = instrumentsSize.toString()
        val enabledInstrumentsSizeStr = enabledInstrumentsSize.toString()

        var ocpEnabled: Boolean? = null
        if (instruments != null) {
            // If several ONE_CLICK_PAY entries exist, the last one decides; with none, the flag is
            // false.
            ocpEnabled = instruments.lastOrNull { it.type == ONE_CLICK_PAY }?.isAvailable ?: false
        }
        val ocpEnabledStr = (ocpEnabled ?: false).toString()

        val additionalInfoMap = mapOf(
            "resultCodeStr" to resultCodeStr,
            "instrumentsSizeStr" to instrumentsSizeStr,
            "enabledInstrumentsSizeStr" to enabledInstrumentsSizeStr,
            "additionalInfo" to additionalInfo.orEmpty(),
            "ocpEnabledStr" to ocpEnabledStr,
            "appCommRequiredForOCP" to (appCommRequired ?: false).toString()
        )

        sendMerchantCallbackEvent(MerchantCallbackName.ON_INSTRUMENTS_READY, additionalInfoMap)

        // Posted to the UI thread because callers include IO coroutines; dropped if the activity
        // has been collected.
        activityRef.get()?.runOnUiThread {
            notifyInstrumentsReady(this, resultCode, instruments, additionalInfo)
        }
    }

    @UiThread
    private fun notifyHideLinkButton(pa: PhonePeUserAccount, reason: LinkButtonHideReason) {
        pa.callback.hideLinkButton(reason)
    }

    /**
     * Logs and records the reason for analytics first, then posts hideLinkButton to the UI thread
     * with the same reason.
     */
    private fun sendHideLinkButtonCallback(linkButtonHideReason: LinkButtonHideReason) {
        logInfo(
            TAG,
            "sending hide link button callback with hide reason = ${linkButtonHideReason.name}"
        )

        val additionalMap = mapOf("hideReason" to linkButtonHideReason.name)

        sendMerchantCallbackEvent(MerchantCallbackName.HIDE_LINK_BUTTON, additionalMap)

        activityRef.get()?.runOnUiThread {
            notifyHideLinkButton(this, linkButtonHideReason)
        }
    }

    @UiThread
    private fun notifyShowLinkButton(pa: PhonePeUserAccount) {
        pa.callback.showLinkButton()
    }
}
