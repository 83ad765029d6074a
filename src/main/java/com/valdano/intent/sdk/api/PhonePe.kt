/*
 * Provides the static entry points merchants call: setup, app-install and UPI-registration checks,
 * mandate support, availability and phone-number validation. The query methods reach shared state
 * through SdkCore.objectFactory() and are declared to throw PhonePeInitException. Most checks
 * follow one path: track an analytics event, return a fixed positive answer in test mode, return a
 * negative answer when the resolved app package is missing, and otherwise ask the installed app
 * through SdkCore.runMethod or, for availability, post to a backend and race the reply against a
 * timeout. Each answer goes through a send...Result helper, which tracks a result event and then
 * invokes the merchant callback even when tracking fails.
 */
package com.valdano.intent.sdk.api

import android.content.Context
import android.os.Handler
import android.os.Looper
import availability.AvailabilityCallbackWrapper
import com.valdano.intent.sdk.api.models.PhonePeEnvironment
import com.valdano.intent.sdk.api.models.SDKType
import app.constraints.CheckPhoneNumberValidityMethod
import app.constraints.CheckUpiMandateSupportedMethod
import app.constraints.ShouldShowPhonePeMethod
import core.EventTracker
import core.ObjectFactory
import core.SdkCore
import java.util.concurrent.atomic.AtomicBoolean
import app.logging.Logger
import model.BasePayload
import model.ConfigProvider
import model.DeviceContext
import app.network.ApiHost
import network.ResponseListener
import org.json.JSONException
import org.json.JSONObject
import requests.PhonePeContextProvider
import requests.RequestBuilder
import app.init.SdkInitStrategy
import analytics.AnalyticsEvent
import analytics.AnalyticsInitializer
import util.AppInfoProvider
import util.KnownUpiApps

/**
 * Holds no fields of its own. The only state shared between calls lives in SdkCore's object
 * factory and in the AtomicBoolean each availability check creates.
 */
object PhonePe {

    /**
     * Initializes PhonePe SDK.
     *
     * @param context Context
     * @param environment PhonePe environment
     * @param enableLogging Flag to enable/disable logs, treated as false when null
     */
    @MerchantAPI
    @JvmStatic
    @Suppress("unused")
    fun init(context: Context, merchantId: String, flowId: String, environment: PhonePeEnvironment, enableLogging: Boolean?, appId: String?): Boolean {
        // A null enableLogging becomes false through the == true comparison. All other arguments
        // go to PhonePeKt.init unchanged, and its Boolean result is returned.
        return PhonePeKt.init(context, merchantId, flowId, environment, enableLogging == true, appId)
    }

    @MerchantAPI
    @JvmStatic
    @Suppress("unused")
    fun setAdditionalInfo(sDKType: SDKType) {
        // The SDK type is not stored.
    }

    /**
     * Get PhonePe SDK version
     *
     * @return SDK version name
     */
    @MerchantAPI
    @JvmStatic
    @Suppress("unused")
    fun getSDKVersion(): String {
        // The version is a literal, so it changes only when this line is edited.
        return "4.0.1-2242074-SNAPSHOT"
    }

    /**
     * Checks if PhonePe App is installed in device
     *
     * @param hasUpi true if Upi Account registered in device should be checked, false otherwise
     * @return true if PhonePe app is installed
     */
    @MerchantAPI
    @JvmStatic
    @Throws(PhonePeInitException::class)
    @Suppress("unused")
    fun isPhonePeAppInstalled(hasUpi: Boolean): Boolean {
        return if (hasUpi) {
            val objectFactory = SdkCore.objectFactory()
            // The && short-circuits, so registration is queried only when the package chosen by
            // resolveAppId is installed. A missing app yields false without any registration
            // lookup.
            AppInfoProvider.isPackageInstalled(ObjectFactory.context, AppInfoProvider.resolveAppId(objectFactory)) && SdkCore.isUpiAccountRegistered(SdkCore.objectFactory(), AppInfoProvider.resolveAppId(SdkCore.objectFactory()))
        } else {
            val objectFactory = SdkCore.objectFactory()
            AppInfoProvider.isPackageInstalled(ObjectFactory.context, AppInfoProvider.resolveAppId(objectFactory))
        }
    }

    /**
     * Checks if Google Pay App is installed in device
     *
     * @param hasUpi true if Upi Account registered in device should be checked, false otherwise
     * @return true if Google Pay app is installed
     */
    @MerchantAPI
    @JvmStatic
    @Throws(PhonePeInitException::class)
    @Suppress("unused")
    fun isGooglePayAppInstalled(hasUpi: Boolean): Boolean {
        return if (hasUpi) {
            val objectFactory = SdkCore.objectFactory()
            val context = ObjectFactory.context
            // Only the lookup itself is needed here
            objectFactory.get(KnownUpiApps::class.java)
            // A fixed package id is used here instead of resolveAppId, so this check does not
            // depend on which app the SDK targets. With hasUpi true, an installed but unregistered
            // app gives false.
            val isApplicationInstalled: Boolean = AppInfoProvider.isPackageInstalled(context, "com.google.android.apps.nbu.paisa.user")
            if (isApplicationInstalled) {
                // The object returned by this lookup is not used. Only the registration query
                // below decides the result.
                SdkCore.objectFactory().get(KnownUpiApps::class.java)
                SdkCore.isUpiAccountRegistered(SdkCore.objectFactory(), "com.google.android.apps.nbu.paisa.user")
            } else {
                false
            }
        } else {
            // Without hasUpi, package presence alone decides the answer.
            val objectFactory = SdkCore.objectFactory()
            val context = ObjectFactory.context
            objectFactory.get(KnownUpiApps::class.java)
            AppInfoProvider.isPackageInstalled(context, "com.google.android.apps.nbu.paisa.user")
        }
    }

    /**
     * Checks if PayTM App is installed in device
     *
     * @param hasUpi true if Upi Account registered in device should be checked, false otherwise
     * @return true if PayTM app is installed
     */
    @MerchantAPI
    @JvmStatic
    @Throws(PhonePeInitException::class)
    @Suppress("unused")
    fun isPayTMAppInstalled(hasUpi: Boolean): Boolean {
        return if (hasUpi) {
            val objectFactory = SdkCore.objectFactory()
            val context = ObjectFactory.context
            // Only the lookup itself is needed here
            objectFactory.get(KnownUpiApps::class.java)
            // The logic matches isGooglePayAppInstalled, only with a different fixed package id.
            // The registration query runs only when this package is present.
            val isApplicationInstalled: Boolean = AppInfoProvider.isPackageInstalled(context, "net.one97.paytm")
            if (isApplicationInstalled) {
                SdkCore.objectFactory().get(KnownUpiApps::class.java)
                SdkCore.isUpiAccountRegistered(SdkCore.objectFactory(), "net.one97.paytm")
            } else {
                false
            }
        } else {
            val objectFactory = SdkCore.objectFactory()
            val context = ObjectFactory.context
            objectFactory.get(KnownUpiApps::class.java)
            AppInfoProvider.isPackageInstalled(context, "net.one97.paytm")
        }
    }

    /**
     * Checks if any registered UPI Account exists in device
     *
     * The callback receives true if a UPI Account is registered in device and PhonePe should be shown, false otherwise
     */
    @MerchantAPI
    @JvmStatic
    @Throws(PhonePeInitException::class)
    @Suppress("unused")
    fun isUPIAccountRegistered(merchantShowPhonePeCallback: ShowPhonePeCallback) {
        val analyticsMetaData = HashMap<String, String>()
        AnalyticsInitializer.trackEvent(AnalyticsEvent.IS_UPI_ACCOUNT_REGISTERED, analyticsMetaData)

        // Test mode answers true without any package or app query. Both flags are passed as true,
        // so their combination is also true.
        if (SdkCore.isTestMode(SdkCore.objectFactory())) {
            sendUpiRegisteredResult(true, merchantShowPhonePeCallback, true)
            return
        }
        val objectFactory = SdkCore.objectFactory()
        if (AppInfoProvider.isPackageInstalled(ObjectFactory.context, AppInfoProvider.resolveAppId(objectFactory))) {
            // Registration is read before the should-show query so the callback below can capture
            // it. The final answer needs both values to be true.
            val upiAccountRegistered: Boolean = SdkCore.isUpiAccountRegistered(SdkCore.objectFactory(), AppInfoProvider.resolveAppId(SdkCore.objectFactory()))
            // This config flag defaults to true when unset. When it is on, the installed app is
            // asked whether PhonePe should be shown. When it is off, show counts as true and
            // registration alone decides.
            if (SdkCore.objectFactory().get(ConfigProvider::class.java).config.preferences().getBoolean("sdk_config_is_should_show_enabled", true)) {
                checkShouldShow(object : ShowPhonePeCallback {
                    override fun onResponse(phonePeShouldShow: Boolean) {
                        try {
                            sendUpiRegisteredResult(phonePeShouldShow, merchantShowPhonePeCallback, upiAccountRegistered)
                        } catch (e: java.lang.Exception) {
                            AnalyticsInitializer.logError(e.message)
                            sendUpiRegisteredResult(false, merchantShowPhonePeCallback, false)
                        }
                    }
                })
            } else {
                sendUpiRegisteredResult(true, merchantShowPhonePeCallback, upiAccountRegistered)
            }
        } else {
            // App missing: an APP_NOT_INSTALLED event is tracked, with tracking errors only
            // logged, and the merchant receives false.
            val analyticsEvent = "APP_NOT_INSTALLED"
            try {
                val eventTracker: EventTracker = SdkCore.objectFactory().get(
                    EventTracker::class.java
                )
                eventTracker.track(eventTracker.createEvent(analyticsEvent))
            } catch (exception: Exception) {
                Logger.i("EventDebug", "error in send event")
            }
            sendUpiRegisteredResult(false, merchantShowPhonePeCallback, false)
        }
    }

    /**
     * Tracks IS_UPI_ACC_REG_SDK_RESULT_SENT with both flags stored as strings, then invokes the
     * merchant callback. The catch only logs, so a tracking failure does not stop the callback.
     */
    @JvmStatic
    fun sendUpiRegisteredResult(showPhonePe: Boolean, merchantShowPhonePeCallback: ShowPhonePeCallback, upiAccountRegistered: Boolean) {
        val analyticsMetaData = mapOf(
            "show" to showPhonePe.toString(),
            "isRegistered" to upiAccountRegistered.toString()
        )
        val analyticsEvent = "IS_UPI_ACC_REG_SDK_RESULT_SENT"
        try {
            val eventTracker: EventTracker = SdkCore.objectFactory().get(EventTracker::class.java)
            val event = eventTracker.createEvent(analyticsEvent)
            val iterator: Iterator<Map.Entry<String, String>> = analyticsMetaData.entries.iterator()
            while (iterator.hasNext()) {
                val analyticsData: Map.Entry<String, String> = iterator.next()
                event.put(analyticsData.key, analyticsData.value)
            }
            eventTracker.track(event)
        } catch (exception: java.lang.Exception) {
            Logger.i("EventDebug", "error in send event")
        }
        // The merchant sees the AND of the two flags. For example, show=true with
        // isRegistered=false gives false, while the event still records both values separately.
        merchantShowPhonePeCallback.onResponse(upiAccountRegistered && showPhonePe)
    }

    /**
     * Checks if PhonePe supports mandate
     *
     * @param shouldShowMandateCallback
     */
    @MerchantAPI
    @JvmStatic
    @Throws(PhonePeInitException::class)
    @Suppress("unused")
    fun isMandateSupported(shouldShowMandateCallback: ShouldShowMandateCallback) {
        Logger.d("PhonePe", "isMandateSupported started")
        AnalyticsInitializer.trackEvent(AnalyticsEvent.IS_MANDATE_SUPPORTED, null)

        // Test mode reports both mandate kinds as supported without querying the app.
        if (SdkCore.isTestMode(SdkCore.objectFactory())) {
            sendMandateSupportedResult(true, true, shouldShowMandateCallback)
            return
        }
        val objectFactory = SdkCore.objectFactory()
        if (AppInfoProvider.isPackageInstalled(ObjectFactory.context, AppInfoProvider.resolveAppId(objectFactory))) {
            // The installed app is asked through CheckUpiMandateSupportedMethod, and
            // handleMandateResult turns its raw string reply into the two flags sent to the
            // merchant.
            SdkCore.runMethod(SdkCore.objectFactory(), CheckUpiMandateSupportedMethod(SdkCore.objectFactory())) { result ->
                handleMandateResult(shouldShowMandateCallback, result)
            }
        } else {
            Logger.d("PhonePe", "app is not installed")
            val analyticsEvent = "APP_NOT_INSTALLED"
            try {
                val eventTracker: EventTracker = SdkCore.objectFactory().get(
                    EventTracker::class.java
                )
                eventTracker.track(eventTracker.createEvent(analyticsEvent))
            } catch (exception: Exception) {
                Logger.i("EventDebug", "error in send event")
            }
            // When the app is missing, neither single nor recurring mandates count as supported.
            sendMandateSupportedResult(false, false, shouldShowMandateCallback)
        }
    }

    /**
     * Tracks both flags as strings, then calls the merchant with a ShouldShowMandateCallbackResult
     * built from them in the same order, whether or not tracking succeeded.
     */
    @JvmStatic
    fun sendMandateSupportedResult(isSingleMandateSupported: Boolean, isRecurringMandateSupported: Boolean, shouldShowMandateCallback: ShouldShowMandateCallback) {
        val analyticsMetaData = mapOf(
                "isSingleMandateSupported" to isSingleMandateSupported.toString(),
                "isRecurringMandateSupported" to isRecurringMandateSupported.toString()
        )
        val analyticsEvent = "IS_MANDATE_SUPPORTED_SDK_RESULT_SENT"
        try {
            val eventTracker: EventTracker = SdkCore.objectFactory().get(EventTracker::class.java)
            val event = eventTracker.createEvent(analyticsEvent)
            val iterator: Iterator<Map.Entry<String, String>> = analyticsMetaData.entries.iterator()
            while (iterator.hasNext()) {
                val analyticsData: Map.Entry<String, String> = iterator.next()
                event.put(analyticsData.key, analyticsData.value)
            }
            eventTracker.track(event)
        } catch (exception: Exception) {
            Logger.i("EventDebug", "error in send event")
        }
        shouldShowMandateCallback.onResponse(ShouldShowMandateCallbackResult(isSingleMandateSupported, isRecurringMandateSupported))
    }

    /**
     * Checks if PhonePe App is available
     *
     * @param availabilityCheckRequest
     * @param availabilityCallback
     */
    @MerchantAPI
    @JvmStatic
    @Throws(PhonePeInitException::class)
    @Suppress("unused")
    fun checkAvailability(availabilityCheckRequest: AvailabilityCheckRequest, availabilityCallback: CheckPhonePeAvailabilityCallback) {
        val eventMap = HashMap<String, String>()
        // The request's toString is recorded as merchantRequest before any check runs.
        eventMap.put("merchantRequest", availabilityCheckRequest.toString())
        AnalyticsInitializer.trackEvent(AnalyticsEvent.CHECK_AVAILABILITY, eventMap)

        // One flag is shared by every reporting path of this check: the early exits, the network
        // response wrapper and the timeout. Whichever reports first sets it, and later reports
        // with the same flag do nothing.
        val alreadySent = AtomicBoolean(false)

        // The checks run cheapest first: test mode, package presence, UPI registration, then the
        // config switch. Each early exit sends a fixed response code without a network call.
        if (SdkCore.isTestMode(SdkCore.objectFactory())) {
            sendAvailabilityResult(true, "SUCCESS", alreadySent, availabilityCallback)
            return
        }

        val objectFactory = SdkCore.objectFactory()
        if (!AppInfoProvider.isPackageInstalled(ObjectFactory.context, AppInfoProvider.resolveAppId(objectFactory))) {
            sendAvailabilityResult(false, "PHONEPE_APP_NOT_INSTALLED", alreadySent, availabilityCallback)
            return
        }
        if (!SdkCore.isUpiAccountRegistered(SdkCore.objectFactory(), AppInfoProvider.resolveAppId(SdkCore.objectFactory()))) {
            sendAvailabilityResult(false, "UPI_NOT_REGISTERED", alreadySent, availabilityCallback)
            return
        }

        val configProvider = SdkCore.objectFactory().get(ConfigProvider::class.java)
        // Both settings come from the config preferences. When unset, the check is enabled and the
        // timeout is 5000 ms.
        val availabilityCheckEnabled =
            configProvider.config.preferences().getBoolean("availability_check_enabled", true)
        val availabilityCheckTimeout =
            configProvider.config.preferences().getLong("availability_check_timeout_ms", 5_000L)

        // With the check disabled, the app is taken as available and the merchant gets true with
        // SUCCESS.
        if (!availabilityCheckEnabled) {
            sendAvailabilityResult(true, "SUCCESS", alreadySent, availabilityCallback)
            return
        }

        startAvailabilityCheck(
            alreadySent,
            availabilityCheckTimeout,
            availabilityCheckRequest,
            availabilityCallback
        )
    }

    /**
     * Check if the phone number is already present in PhonePe
     *
     * @param phoneNumber
     * @param userValidityCallback
     */
    @MerchantAPI
    @JvmStatic
    @Throws(PhonePeInitException::class)
    @Suppress("unused")
    fun validateUser(phoneNumber: String, userValidityCallback: UserValidityCallback) {
        val analyticsMetaData = HashMap<String, String>()
        analyticsMetaData.put("mobileNumber", AppInfoProvider.hash(phoneNumber))
        AnalyticsInitializer.trackEvent(AnalyticsEvent.VALIDATE_USER, analyticsMetaData)

        // Test mode reports the number as valid without asking the app.
        if (SdkCore.isTestMode(SdkCore.objectFactory())) {
            sendValidateUserResult(UserValidityStatus.getValidityStatus(true), userValidityCallback)
            return
        }
        try {
            // Only a hash of the number is passed to the app, as to the analytics metadata above.
            SdkCore.runMethod(SdkCore.objectFactory(), CheckPhoneNumberValidityMethod(SdkCore.objectFactory(), AppInfoProvider.hash(phoneNumber))) { result ->
                if (result != null && !result.isEmpty()) {
                    try {
                        // optBoolean reads a reply without the isPhoneNumberValid key as false. A
                        // reply that is not valid JSON lands in the catch, which also reports
                        // invalid.
                        val isPhoneNumberValid = JSONObject(result).optBoolean("isPhoneNumberValid")
                        sendValidateUserResult(UserValidityStatus.getValidityStatus(isPhoneNumberValid), userValidityCallback)
                    } catch (e: JSONException) {
                        sendValidateUserResult(UserValidityStatus.getValidityStatus(false), userValidityCallback)
                    }
                } else {
                    // An empty or null reply counts as valid, unlike an unparsable one, which
                    // counts as invalid.
                    sendValidateUserResult(UserValidityStatus.getValidityStatus(true), userValidityCallback)
                }
            }
        } catch (error: java.lang.Exception) {
            // Exceptions reaching this catch are logged through AnalyticsInitializer and answered
            // with an invalid status.
            AnalyticsInitializer.logError(error.message)
            sendValidateUserResult(UserValidityStatus.getValidityStatus(false), userValidityCallback)
        }
    }

    /**
     * Records the status string under the result key, then passes that same string to the merchant
     * even if tracking threw.
     */
    @JvmStatic
    fun sendValidateUserResult(userStatus: String, userValidityCallback: UserValidityCallback) {
        val analyticsMetaData = mapOf("result" to userStatus)
        val analyticsEvent = "VALIDATE_USER_SDK_RESULT_SENT"
        try {
            val eventTracker: EventTracker = SdkCore.objectFactory().get(
                EventTracker::class.java
            )
            val event = eventTracker.createEvent(analyticsEvent)
            val iterator: Iterator<Map.Entry<String, String>> =
                analyticsMetaData.entries.iterator()
            while (iterator.hasNext()) {
                val analyticsData: Map.Entry<String, String> = iterator.next()
                event.put(analyticsData.key, analyticsData.value)
            }
            eventTracker.track(event)
        } catch (exception: java.lang.Exception) {
            Logger.i("EventDebug", "error in send event")
        }
        userValidityCallback.onResponse(userStatus)
    }

    /**
     * Get installed PhonePe application version code
     *
     * @return version code of the installed PhonePe application
     */
    @MerchantAPI
    @JvmStatic
    @Throws(PhonePeInitException::class)
    @Suppress("unused")
    fun getPhonePeAppVersionCode(): Long {
        // The version code is read for the package chosen by resolveAppId, the same package the
        // PhonePe install checks use.
        val appId = AppInfoProvider.resolveAppId(SdkCore.objectFactory())
        return AppInfoProvider.getVersionCode(SdkCore.objectFactory(), appId)
    }

    @JvmStatic
    @Throws(PhonePeInitException::class)
    fun getUpiApps(): List<UPIApplicationInfo> {
        AnalyticsInitializer.trackEvent(AnalyticsEvent.GET_UPI_APPS, null)
        // The list comes straight from SdkCore and is not filtered here.
        return SdkCore.getUpiApps(SdkCore.objectFactory())
    }

    @JvmStatic
    fun parseMandateResponse(jsonObject: JSONObject): ShouldShowMandateCallbackResult {
        val result = jsonObject.toString()
        Logger.d("PhonePe", "json result from app for should show mandate : $result")
        val loggedIn = jsonObject.optBoolean("loggedIn", false)
        val linkedUpiBankAccount : Boolean = jsonObject.optBoolean("linkedUpiBankAccount", false)
        val singleMandateSupported: Boolean = jsonObject.optBoolean("singleMandateSupportedAccountAvailable", false)
        val recurringMandateSupported: Boolean = jsonObject.optBoolean("recurringMandateSupportedAccountAvailable", false)

        return if (loggedIn && linkedUpiBankAccount) {
            ShouldShowMandateCallbackResult(
                singleMandateSupported,
                recurringMandateSupported
            )
        } else {
            ShouldShowMandateCallbackResult(
                    false,
                    false
            )
        }
    }

    /**
     * Reports the final availability at most once per call path. When alreadySent already holds
     * true, nothing is tracked and the merchant is not called.
     */
    @JvmStatic
    fun sendAvailabilityResult(availability: Boolean,
                               responseCode: String, alreadySent: AtomicBoolean,
                               availabilityCallback: CheckPhonePeAvailabilityCallback) {
        if (!alreadySent.get()) {
            // The flag is set before tracking and the callback, so a timeout firing during this
            // work sees the check as already answered.
            alreadySent.set(true)
            val analyticsMetaData: Map<String, Any> = mapOf(
                "checkAvailabilityFinalResponse" to availability,
                "checkAvailabilityFinalResponseCode" to responseCode
            )
            val analyticsEvent = "CHECK_AVAILABILITY_SDK_FINAL_RESPONSE_SENT"
            try {
                val eventTracker: EventTracker = SdkCore.objectFactory().get(EventTracker::class.java)
                val event = eventTracker.createEvent(analyticsEvent)
                val iterator: Iterator<Map.Entry<String, Any>> = analyticsMetaData.entries.iterator()
                while (iterator.hasNext()) {
                    val analyticsData: Map.Entry<String, Any> = iterator.next()
                    event.put(analyticsData.key, analyticsData.value)
                }
                eventTracker.track(event)
            } catch (exception: Exception) {
                Logger.i("EventDebug", "error in send event")
            }
            availabilityCallback.onResponse(availability, responseCode)
        }
    }

    @JvmStatic
    fun startAvailabilityCheck(alreadySent: AtomicBoolean, timeoutMS: Long, availabilityCheckRequest: AvailabilityCheckRequest, availabilityCallback: CheckPhonePeAvailabilityCallback) {
        // This start time is later subtracted from the timeout's own timestamp to give
        // timeTakenMs.
        val startTimeStamp = System.currentTimeMillis()
        // Reuse the calling thread's Looper, or prepare one if it has none
        var isCallingThreadCreatedLooper = false
        var myLooper = Looper.myLooper()
        if (myLooper == null) {
            // This is remembered so that only a Looper prepared here is looped at the end of this
            // method and quit on timeout.
            isCallingThreadCreatedLooper = true
            Looper.prepare()
            myLooper = Looper.myLooper()
        }
        // The Handler is bound to this thread's Looper, so the timeout runnable runs on this same
        // thread after timeoutMS, which is 5000 ms with the default config.
        val handler = Handler(myLooper!!)
        handler.postDelayed(
            {
                onAvailabilityTimeout(
                    isCallingThreadCreatedLooper, alreadySent, timeoutMS,
                    startTimeStamp, availabilityCallback
                )
            },
            timeoutMS
        )

        try {
            val eventTracker: EventTracker = SdkCore.objectFactory().get(EventTracker::class.java)
            val event = eventTracker.createEvent("CHECK_AVAILABILITY_API_CALL_STARTED")
            eventTracker.track(event)
        } catch (e: Exception) {
            Logger.i("EventDebug", "error in send event")
        }

        // The wrapper gets the shared flag, so the network reply and the timeout race for the
        // single report to the merchant.
        val availabilityCallbackWrapper = AvailabilityCallbackWrapper(
            alreadySent,
            availabilityCallback
        )

        val sdkInstance = SdkCore.objectFactory().get(SdkInitStrategy::class.java)
        // Each context payload is optional. If its lookup throws PhonePeInitException, the request
        // is sent without that field.
        val sdkContext: BasePayload? =
            try {
                SdkCore.objectFactory().get(DeviceContext::class.java)
            } catch (exception:PhonePeInitException) {
                null
            }
        val phonePeContext: BasePayload? =
            try {
                SdkCore.objectFactory().get(PhonePeContextProvider::class.java)
            } catch (exception:PhonePeInitException) {
                null
            }

        val responseListener = ResponseListener(availabilityCallbackWrapper)
        val environment = SdkCore.getEnvironment(sdkInstance.objectFactory)
        // The environment selects the host. SIMULATOR_UAT, STAGE and SIMULATOR_STAGE each have
        // their own host, and any other value falls back to production.
        val baseUrl: String =
            if (environment == PhonePeEnvironment.SIMULATOR_UAT) {
                ApiHost.SIMULATOR_UAT.url
            } else if (environment == PhonePeEnvironment.STAGE) {
                ApiHost.STAGE.url
            } else if (environment == PhonePeEnvironment.SIMULATOR_STAGE) {
                ApiHost.SIMULATOR_STAGE.url
            }  else {
                ApiHost.PRODUCTION.url
            }

        // The path is appended to the host by plain string concatenation.
        val path: String = baseUrl.plus("/v3/availabilitycheck")

        val requestBuilder: RequestBuilder = sdkInstance.objectFactory.get(RequestBuilder::class.java)
        // Only non-null parts are added to the body. The request data, sdkContext and
        // phonePeContext each become a top-level key of the JSON body.
        val data = availabilityCheckRequest.data
        if (data != null) {
            requestBuilder.put("request", data)
        }
        if (sdkContext != null) requestBuilder.put("sdkContext", sdkContext.toJsonObject())
        if (phonePeContext != null) requestBuilder.put("phonePeContext", phonePeContext.toJsonObject())
        val requestBody: String = requestBuilder.toJsonString()
        // Merchant headers pass through unchanged. The reply goes to ResponseListener, which
        // reports through the flag-guarded wrapper.
        sdkInstance.apiManager.post(
            path,
            availabilityCheckRequest.headerMap,
            requestBody,
            responseListener
        )

        if (isCallingThreadCreatedLooper) {
            // Looper.loop blocks this thread while it processes its queue, including the timeout
            // runnable, until the Looper is quit. Within this object only onAvailabilityTimeout
            // quits it, so a caller without a Looper stays here for about timeoutMS.
            Looper.loop()
        }
    }


    @JvmStatic
    fun checkShouldShow(callback: ShowPhonePeCallback?) {
        val objectFactory = SdkCore.objectFactory()
        val installed = AppInfoProvider.isPackageInstalled(ObjectFactory.context, AppInfoProvider.resolveAppId(objectFactory))
        if (installed) {
            SdkCore.runMethod(SdkCore.objectFactory(), ShouldShowPhonePeMethod(SdkCore.objectFactory())) { result ->
                if (callback != null) {
                    if (result != null && !result.isEmpty()) {
                        try {
                            val jsonObject = JSONObject(result)
                            callback.onResponse(jsonObject.optBoolean("result", true))
                        } catch (exception: Exception) {
                            AnalyticsInitializer.logError(exception.message)
                            callback.onResponse(true)
                        }
                    } else {
                        callback.onResponse(true)
                    }
                }
            }
        } else {
            val analyticsEvent = "APP_NOT_INSTALLED"
            try {
                val eventTracker: EventTracker = SdkCore.objectFactory().get(
                    EventTracker::class.java
                )
                eventTracker.track(eventTracker.createEvent(analyticsEvent))
            } catch (exception: Exception) {
                Logger.i("EventDebug", "error in send event")
            }
            callback!!.onResponse(false)
        }
    }

    @JvmStatic
    fun onAvailabilityTimeout(
        isCallingThreadCreatedLooper: Boolean,
        alreadySent: AtomicBoolean,
        timeoutMS: Long,
        startTimeStamp: Long,
        availabilityCallback: CheckPhonePeAvailabilityCallback
    ) {
        // The end time is taken first, so timeTakenMs spans from the start of the check to the
        // moment this runnable runs.
        val endTimestamp = System.currentTimeMillis()
        // Only a Looper this check prepared itself is quit, and never the main one. Quitting ends
        // the Looper.loop call in startAvailabilityCheck and returns control to its caller. It
        // happens whether or not a result was already sent.
        if (isCallingThreadCreatedLooper) {
            val myLooper = Looper.myLooper()
            if (myLooper != null && myLooper != Looper.getMainLooper()) {
                myLooper.quit()
            }
        }
        // If nothing has been sent yet, the timeout counts as success: the merchant gets true with
        // SUCCESS. Before that, a timed-out event records the configured timeout and the elapsed
        // time, for example 5000 and 5003.
        if (!alreadySent.get()) {
            val timeTakenMs = endTimestamp - startTimeStamp
            val analyticsMetaData: Map<String, Long> = mapOf(
                "checkAvailabilityTimeoutMs" to timeoutMS,
                "timeTakenMs" to timeTakenMs
            )
            val analyticsEvent = "CHECK_AVAILABILITY_API_CALL_TIMED_OUT"
            try {
                val eventTracker: EventTracker = SdkCore.objectFactory().get(EventTracker::class.java)
                val event = eventTracker.createEvent(analyticsEvent)
                val iterator: Iterator<Map.Entry<String, Long>> = analyticsMetaData.entries.iterator()
                while (iterator.hasNext()) {
                    val analyticsData: Map.Entry<String, Long> = iterator.next()
                    event.put(analyticsData.key, analyticsData.value)
                }
                eventTracker.track(event)
            } catch (exception: Exception) {
                Logger.i("EventDebug", "error in send event")
            }
            sendAvailabilityResult(true, "SUCCESS", alreadySent, availabilityCallback)
        }
    }

    @JvmStatic
    fun handleMandateResult(shouldShowMandateCallback: ShouldShowMandateCallback?, result: String?) {
        // With a null callback this method does nothing.
        if (shouldShowMandateCallback != null) {
            // A null or empty reply counts as both mandate kinds supported. A reply that fails to
            // parse counts as neither.
            if (result != null && !result.isEmpty()) {
                try {
                    val shouldShowMandateResponse = parseMandateResponse(JSONObject(result))
                    Logger.d("PhonePe", "sending result $shouldShowMandateResponse")
                    sendMandateSupportedResult(shouldShowMandateResponse.isSingleMandateSupported, shouldShowMandateResponse.isRecurringMandateSupported, shouldShowMandateCallback)
                } catch (exception: Exception) {
                    Logger.i("PhonePe", "error while reading app response" + exception.message)
                    AnalyticsInitializer.logError(exception.message)
                    sendMandateSupportedResult(false, false, shouldShowMandateCallback)
                }
            } else {
                Logger.d("PhonePe", "result is null or empty")
                sendMandateSupportedResult(true, true, shouldShowMandateCallback)
            }
        }
    }
}
