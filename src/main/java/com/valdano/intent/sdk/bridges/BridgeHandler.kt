/*
 * Exposes native methods to JavaScript in a payment web page and routes each call to the hosting
 * activity. init must run first: it stores the object factory and reads the activity host from the
 * initialization bundle under the key "bridgeCallback". Until then, or when that key is absent,
 * each method skips its activity steps. Transaction results reach the view model's LiveData, while
 * the other calls answer the page through sendBridgeCallback with the caller's context and
 * callback strings. Those three methods catch exceptions, log them and reply with a
 * generic-exception response built by WebBridgeUtils.
 */
package com.valdano.intent.sdk.bridges

import host.ActivityHost
import core.EventTracker
import core.InitializationBundle
import core.ObjectFactory
import core.SdkCore
import model.JsonMap
import json.ResponseMap
import app.constraints.OneClickPaymentMethod
import api.PgResult
import app.logging.Logger
import app.webpayment.BasePgActivity
import pg.SubEntityCallback
import bridge.BridgeLogger
import android.util.Base64
import android.webkit.JavascriptInterface
import com.valdano.intent.sdk.bridges.models.SDKTOWebResponse
import com.valdano.intent.sdk.core.ObjectFactoryInitializationStrategy
import com.valdano.intent.sdk.ui.b2bPg.B2bPgActivity
import org.json.JSONArray
import org.json.JSONObject
import java.nio.charset.Charset

class BridgeHandler : ObjectFactoryInitializationStrategy {

    /**
     * Host set by init. The methods cast it to BasePgActivity or B2bPgActivity, so it must be one
     * of those types.
     */
    private var bridgeCallback: ActivityHost? = null

    /**
     * getAllUPIApps treats a null factory as a failure.
     */
    private var objectFactory: ObjectFactory? = null

    /**
     * Called by the page when payment finishes. For example, {"statusCode":"USER_CANCEL"} is
     * replaced by a map built from the string USER_CANCEL and flagged true. Any other status, or a
     * null map, forwards the raw response unchanged with false.
     */
    @JavascriptInterface
    fun onTransactionComplete(paymentResponse: String?) {
        Logger.debug(TAG, String.format("onTransactionComplete: paymentResponse = {%s}", paymentResponse))

        bridgeCallback?.run {
            val b2bPgActivity = this as B2bPgActivity
            val viewModel = b2bPgActivity.b2BPgBaseViewModel

            val responseMap = JsonMap.fromJsonString(
                paymentResponse,
                viewModel.objectFactory,
                ResponseMap::class.java
            )

            val statusCode = responseMap?.get<String>("statusCode")
            // The status code is compared against "USER_CANCEL"
            val pgResult = if (statusCode != null && statusCode == "USER_CANCEL") {
                val responseData = viewModel.objectFactory.createJsonMap("USER_CANCEL")?.toJsonString()
                PgResult(responseData, true, null)
            } else {
                PgResult(paymentResponse, false, null)
            }
            // Uses postValue because JavascriptInterface calls arrive on a background thread, not
            // the main thread.
            viewModel.resultLiveData.postValue(pgResult)
            val analyticsMap = mapOf("webViewResult" to paymentResponse)
            // The result is already posted, so a tracking failure here only logs and does not
            // affect the payment outcome.
            try {
                val name = "B2B_PG_WEB_VIEW_RESULT"
                val eventTracker = SdkCore.getObjectFactory().get(EventTracker::class.java)
                val trackablePayload = eventTracker.createEvent(name)
                analyticsMap.onEach { entry ->
                    trackablePayload.put(entry.key, entry.value)
                }
                eventTracker.track(trackablePayload)
            } catch (e: java.lang.Exception) {
                Logger.info("EventDebug", "error in send event")
            }
        }
    }

    /**
     * Replies with the apps returned by SdkCore.getUpiApps, as a Base64 JSON array of package
     * name, app name and version.
     */
    @JavascriptInterface
    fun getAllUPIApps(context: String?, callback: String?) {
        Logger.logInfo(TAG, "get upi apps bridge called", null)
        try {
            val analyticsMap = mapOf(
                "context" to (context ?: ""),
                "callback" to (callback ?: "")
            )
            Logger.sendEvent("BRIDGE_GET_UPI_APPS_STARTED", analyticsMap)
            // Throws into the catch so the page still gets a generic-exception reply.
            val objFactory = objectFactory ?: throw Exception("objectFactory is null!")
            val upiAppsList = SdkCore.getUpiApps(objFactory)
            val appsArray = JSONArray()
            for (upiApp in upiAppsList) {
                val obj = JSONObject()
                obj.put("packageName", upiApp.packageName)
                obj.put("appName", upiApp.applicationName)
                obj.put("appVersion", upiApp.version.toString())
                appsArray.put(obj)
            }
            val upiAppsListString = appsArray.toString()
            val upiAppsListBytes = upiAppsListString.toByteArray(Charset.forName("UTF-8"))
            // NO_WRAP keeps the output on one line so it can be handed to JavaScript as a plain
            // string. An empty list gives "[]", which encodes to "W10=".
            val output = Base64.encodeToString(upiAppsListBytes, Base64.NO_WRAP)
            // The payload goes in the last argument and the second is left null. The catch branch
            // fills the second argument instead.
            if (bridgeCallback != null) {
                (bridgeCallback as BasePgActivity).sendBridgeCallback(
                    callback,
                    null,
                    null,
                    context,
                    output
                )
            }
            // Sent even when no host is set, so the event can report success without the page
            // receiving anything.
            val result: Map<String, String> = mapOf(
                "result" to "SUCCESS",
                "response" to (output ?: "")
            )
            Logger.sendEvent("BRIDGE_GET_UPI_APPS_RESPONSE_RETURNED", result)
        } catch (exception: Exception) {
            val result: Map<String, String> = mapOf(
                "result" to "FAILED",
                "response" to (exception.localizedMessage ?: "")
            )
            Logger.sendEvent("BRIDGE_GET_UPI_APPS_RESPONSE_RETURNED", result)
            Logger.logInfo(TAG, "error in get all upi apps : ${exception.localizedMessage}", exception)
            if (bridgeCallback != null) {
                (bridgeCallback as BasePgActivity).sendBridgeCallback(
                    callback,
                    WebBridgeUtils.createSDKToWebResponse(
                        SDKTOWebResponse.GENERIC_EXCEPTION,
                        exception.message
                    ),
                    null,
                    context,
                    null
                )
            }
        }
    }

    /**
     * Opens an app intent requested by the page. data must be JSON with an intentUrl. If it is
     * missing or the JSON is malformed, an exception is thrown and the catch replies with a
     * generic exception.
     */
    @JavascriptInterface
    fun invokeAppIntent(context: String?, data: String?, callback: String?) {
        Logger.logInfo(TAG, "invoke app intent bridge called", null)

        try {
            val dataObj = JSONObject(data)
            val intentUrl = dataObj.getString("intentUrl")
            var targetPackageName: String? = dataObj.optString("targetPackageName")

            // optString yields an empty string for a missing key and may yield the text null for a
            // JSON null. Both become a Kotlin null, meaning no target package.
            if (targetPackageName?.isBlank() == true || targetPackageName == "null") {
                targetPackageName = null
            }

            val analyticsMap = mapOf(
                "request" to (data ?: ""),
                "context" to (context ?: ""),
                "callback" to (callback ?: "")
            )
            Logger.sendEvent("BRIDGE_INVOKE_APP_INTENT_STARTED", analyticsMap)
            // Passes context and callback on to the activity. No reply is sent from here on
            // success.
            bridgeCallback?.run {
                val basePgActivity = this as BasePgActivity
                basePgActivity.invokeAppIntent(context, intentUrl, targetPackageName, callback)
            }
        } catch (exception: Exception) {
            // Only this path logs through BridgeLogger, and it sends no analytics event.
            BridgeLogger.log("FAILED", exception.localizedMessage)
            bridgeCallback?.run {
                (this as BasePgActivity).sendBridgeCallback(
                    callback,
                    WebBridgeUtils.createSDKToWebResponse(
                        SDKTOWebResponse.GENERIC_EXCEPTION,
                        exception.message
                    ),
                    null,
                    context,
                    null
                )
            }
            Logger.logInfo(
                TAG, "error in invokeAppIntent: ${exception.localizedMessage}",
                exception
            )
        }
    }

    /**
     * Dispatches a one-click payment check for a sub-entity. The answer to the page is not sent
     * here but through the SubEntityCallback built from the activity, callback and context.
     */
    @JavascriptInterface
    fun isOneClickPayPossible(context: String?, data: String?, callback: String?) {
        val bridgeName = "isOneClickPayPossible"
        try {
            Logger.logInfo(TAG, "$bridgeName called", null)

            val callbackData = JSONObject(data)
            // A missing subEntityId becomes an empty string rather than an error.
            val subEntityId = callbackData.optString("subEntityId")
            // Without amountToCheck the limit is Long.MAX_VALUE. For example, {"subEntityId":"a"}
            // checks against 9223372036854775807.
            val maxAmountToCheck = callbackData.optLong("amountToCheck", Long.MAX_VALUE)

            bridgeCallback?.run {
                val activity = (this as BasePgActivity)
                SdkCore.runMethod(
                    activity.objectFactory,
                    OneClickPaymentMethod(
                        activity.objectFactory,
                        subEntityId,
                        maxAmountToCheck
                    ), SubEntityCallback(activity, callback, context)
                )
            }

            // Logged right after dispatch, so SUCCESS means the check was started. The result
            // field stays empty.
            val enclosedResults: Map<String, String> = mapOf(
                "status" to "SUCCESS",
                "bridgeName" to bridgeName,
                "result" to ""
            )
            Logger.sendEvent("BRIDGE_CALLBACK_SENT", enclosedResults)
        } catch (exception: java.lang.Exception) {
            val status = mapOf(
                "status" to "FAILED",
                "bridgeName" to bridgeName, "result" to (exception.localizedMessage ?: "")
            )
            Logger.sendEvent("BRIDGE_CALLBACK_SENT", status)
            bridgeCallback?.run {
                (this as BasePgActivity).sendBridgeCallback(
                    callback,
                    WebBridgeUtils.createSDKToWebResponse(
                        SDKTOWebResponse.GENERIC_EXCEPTION,
                        exception.localizedMessage
                    ),
                    null,
                    context,
                    null
                )
            }
            Logger.logInfo(
                TAG, "error in isOneClickPayPossible: ${exception.localizedMessage}",
                exception
            )
        }
    }

    override fun init(objectFactory: ObjectFactory, initializationBundle: InitializationBundle?) {
        // A null bundle, or a bundle without the key, leaves the host null, which silences every
        // reply to the page.
        bridgeCallback = initializationBundle?.get("bridgeCallback", null) as ActivityHost?
        this.objectFactory = objectFactory
    }

    override fun isCachingAllowed(): Boolean = false

    /**
     * TAG labels this class's log lines, except the tracking failure, which uses its own tag.
     */
    companion object {
        const val OPERATING_SYSTEM = "Android"

        const val TAG = "NativeSDK"

        const val CODE = "code"

        const val MESSAGE = "message"
        const val OS = "os"
    }
}
