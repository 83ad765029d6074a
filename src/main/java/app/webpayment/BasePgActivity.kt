/*
 * Hosts a web payment page and serves as the native end of its bridge. onCreate reads an
 * ObjectFactory from the launching intent, gets the WebViewModel and initializes the bridge. Every
 * reply to the page is posted as an action on the view model, mostly JavaScriptInterface calls
 * built by sendBridgeCallback. invokeAppIntent opens another app and stores the callback and
 * context in webIntentData; handleActivityResult later answers that callback with the app's result
 * and clears the state. Back presses pass through a confirmation dialog whose listeners post
 * BackPressedAction or DialogCancelAction.
 */
package app.webpayment

import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Parcelable
import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.ViewModelProvider
import backpress.BackPressHandler
import util.AppInfoProvider
import utils.BridgeInitializer
import bridge.BridgeLogger
import com.valdano.intent.sdk.R
import com.valdano.intent.sdk.bridges.WebBridgeUtils
import com.valdano.intent.sdk.bridges.models.SDKTOWebResponse
import com.valdano.intent.sdk.bridges.models.WebIntentData
import core.EventTracker
import core.InitializationBundle
import core.ObjectFactory
import core.SdkCore
import host.ActivityHost
import app.logging.Logger
import json.IntentDataParser
import app.script.BackPressedAction
import app.script.DialogCancelAction
import app.script.JavaScriptInterface
import viewmodel.WebViewModel

abstract class BasePgActivity : AppCompatActivity(), ActivityHost {

    /**
     * Set in onCreate from the "data_factory" extra; reading it earlier throws
     * UninitializedPropertyAccessException.
     */
    lateinit var objectFactory: ObjectFactory

    private val backPressHandler = BackPressHandler()

    private lateinit var webViewModel: WebViewModel

    /**
     * Callback and context of the one pending app launch, or null when none is pending; a second
     * invokeAppIntent before the result arrives replaces the first one's values.
     */
    private var webIntentData: WebIntentData? = null

    /**
     * "Yes" path: posts BackPressedAction and records the event before finish(), so both happen
     * even though the activity is closing.
     */
    private val onBackConfirmed =
        DialogInterface.OnClickListener { _, _ ->
            Logger.debug("WebPaymentActivity", "BACK_PRESSED: YES")
            webViewModel.action.postValue(BackPressedAction)
            sendEvent("WEB_ACTIVITY_BACK_PRESSED")
            finish()
        }

    /**
     * "No" path: the page gets DialogCancelAction and the activity stays open.
     */
    private val onBackDenied =
        DialogInterface.OnClickListener { dialog: DialogInterface, which: Int ->
            Logger.debug("WebPaymentActivity", "BACK_PRESSED: NO")
            webViewModel.action.postValue(DialogCancelAction)
            dialog.dismiss()
        }

    /**
     * The dialog is cancelable, so back or an outside tap lands here and gives the page the same
     * DialogCancelAction as "No".
     */
    private val onDialogCancelled =
        DialogInterface.OnCancelListener { dialog: DialogInterface? ->
            webViewModel.action.postValue(DialogCancelAction)
        }

    /**
     * Registered as a field initializer because registerForActivityResult must run before the
     * activity is started; results are routed to handleActivityResult.
     */
    private val resultLauncher: ActivityResultLauncher<Intent> =
        this.registerForActivityResult(
            ActivityResultContracts.StartActivityForResult()
        ) { result: ActivityResult -> this.handleActivityResult(result) }

    /**
     * Order matters: initBridgeInterface reads objectFactory, so setObjectFactory must run first.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activty_web_payment)
        setObjectFactory()
        setViewModel()
        initBridgeInterface()
    }

    private fun setObjectFactory() {
        val parcelableExtra: Parcelable? = intent.getParcelableExtra("data_factory")
        // Precondition: the intent must carry an ObjectFactory under "data_factory"; a missing or
        // other-typed extra makes this cast throw during onCreate.
        objectFactory = parcelableExtra as ObjectFactory
    }

    private fun setViewModel() {
        webViewModel = ViewModelProvider(this).get(WebViewModel::class.java)
    }

    /**
     * method to register the object factory and initialize the bridge
     */
    private fun initBridgeInterface() {
        ObjectFactory.context = this.applicationContext
        val map = objectFactory.get(InitializationBundle::class.java)
        // The factory puts itself into its own InitializationBundle before
        // BridgeInitializer.initialize receives it.
        map.put("ObjectFactory", objectFactory)
        BridgeInitializer.initialize(objectFactory)
    }

    /**
     * Does not call super, so back never closes the activity directly; only the dialog's "Yes"
     * listener calls finish(). backPressHandler.handle() runs on every press, even when the user
     * then picks "No".
     */
    final override fun onBackPressed() {
        backPressHandler.handle()
        val builder = AlertDialog.Builder(this)
        builder.setOnCancelListener(onDialogCancelled)
        builder.setCancelable(true)
            .setMessage(getString(R.string.payment_cancel_confirmation))
            .setPositiveButton(getString(R.string.yes), onBackConfirmed)
            .setNegativeButton(getString(R.string.no), onBackDenied)
            .show()
    }

    fun sendBridgeCallback(
        callbackMethodName: String?,
        errorResponse: String?,
        additionalData: String?,
        context: String?,
        response: String?
    ) {
        // The provider has to be registered in the factory before a callback is sent
        objectFactory.get(AppInfoProvider::class.java)!!
        val webUrlFormat = "javascript:%s('%s'  , '%s' , '%s' , '%s')"
        val formatJsCallback: String = String.format(
            webUrlFormat,
            callbackMethodName,
            toJsStringContent(errorResponse),
            toJsStringContent(additionalData),
            toJsStringContent(context),
            toJsStringContent(response)
        )
        Logger.debug("WebPaymentActivity", "onBridgeCallBack: $formatJsCallback")
        // Once the activity is finishing, callbacks are dropped.
        if (!this.isFinishing) {
            webViewModel.action.postValue(
                JavaScriptInterface(
                    formatJsCallback
                )
            )
        }
    }

    // Writes the value as the body of a quoted JavaScript string literal; every character
    // other than plain ASCII letters, digits and a few punctuation marks becomes a \uXXXX escape.
    private fun toJsStringContent(value: String?): String {
        // A null value turns into the text "null".
        val text = value.toString()
        val builder = StringBuilder(text.length)
        for (c in text) {
            if ((c in 'a'..'z') || (c in 'A'..'Z') || (c in '0'..'9') || " ,.:_-{}[]".indexOf(c) >= 0) {
                builder.append(c)
            } else {
                builder.append(String.format("\\u%04x", c.code))
            }
        }
        return builder.toString()
    }

    // Opens the given app intent url, remembers the web callback and context for the
    // activity result, and reports the launch outcome to the web callback.
    fun invokeAppIntent(
        context: String?,
        intentUrl: String,
        packageName: String?,
        callback: String?
    ) {

        Logger.logInfo(
            "WebPaymentActivity",
            "invoking app intent, url=$intentUrl",
            null
        )

        // webIntentData is stored before anything else, so it stays set even when the launch is
        // skipped because the activity is finishing or fails.
        try {

            // Save the webIntentData variable
            webIntentData = WebIntentData(context, callback)


            // Parse the intentUrl string to create a Uri object
            val uri: Uri = Uri.parse(intentUrl)
            Logger.debug(
                "WebPaymentActivity",
                String.format("request activity start for result for uri = {%s}.", uri)
            )

            // Create a new Intent object with the ACTION_VIEW action and the Uri object
            // as the data
            val intent =
                Intent(Intent.ACTION_VIEW, uri)


            // Without a package name, any app that handles the URI can be chosen.
            if (!packageName.isNullOrBlank()) {
                intent.setPackage(packageName)
            }


            // Check if the activity is finishing before starting it
            if (!this.isFinishing) {


                Logger.debug(
                    "WebPaymentActivity",
                    String.format("starting activity for intent = {%s}.", intent)
                )

                // resolveActivity returns null when no activity on the device matches the intent,
                // which leads to the failure callback below.
                if (intent.resolveActivity(this.packageManager) != null) {

                    // Success is reported before launch(); if launch throws, the catch block sends
                    // the same callback a second time with GENERIC_EXCEPTION.
                    val launchResponse = WebBridgeUtils.createSDKToWebResponse(
                        SDKTOWebResponse.APP_INTENT_LAUNCH_SUCCESS,
                        null
                    )
                    BridgeLogger.log("SUCCESS", launchResponse)

                    // Send a response to the client callback
                    sendBridgeCallback(
                        callback,
                        null,
                        null,
                        context,
                        launchResponse
                    )


                    resultLauncher.launch(intent)
                }
                // No activity can handle the intent
                else {
                    // A failure puts the response in the errorResponse position and leaves
                    // response null.
                    Logger.logInfo(
                        "WebPaymentActivity",
                        "no pkg found to launch intent",
                        null
                    )
                    BridgeLogger.log("FAILED", "INTENT_RESOLVE_ACTIVITY_NULL")
                    // Send a response to the client callback
                    sendBridgeCallback(
                        callback,
                        WebBridgeUtils.createSDKToWebResponse(
                            SDKTOWebResponse.APP_INTENT_LAUNCH_FAILED,
                            "INTENT_RESOLVE_ACTIVITY_NULL"
                        ),
                        null,
                        context,
                        null
                    )
                }
            }


        } catch (exception: Exception) {
            // Parse, resolve and launch errors all end here and are reported to the page as
            // GENERIC_EXCEPTION with the exception message.
            Logger.logInfo("WebPaymentActivity", "error in invokeAppIntent", exception)
            BridgeLogger.log("FAILED", exception.localizedMessage)

            sendBridgeCallback(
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
    }

    private fun handleActivityResult(result: ActivityResult) {
        Logger.debug("WebPaymentActivity", "result code from app: " + result.resultCode)
        // With no pending launch there is no callback to answer, so only a tracking event is sent.
        if (webIntentData != null) {
            val bundle = IntentDataParser.parse(result.data)
            val defaultResponse =
                objectFactory.createJsonMap("FAILED")
            // When IntentDataParser returns null, the data is a JSON map built from "FAILED".
            val data = if (bundle == null) defaultResponse.toJsonString() else bundle.toString()
            // Only RESULT_CANCELED (0) is reported as cancelled; RESULT_OK (-1) and any custom
            // code are reported as RESULT_OK.
            val response: String? = if (result.resultCode == RESULT_CANCELED) {
                WebBridgeUtils.createSDKToWebResponse(
                    SDKTOWebResponse.RESULT_CANCELLED,
                    data
                )
            } else {
                WebBridgeUtils.createSDKToWebResponse(
                    SDKTOWebResponse.RESULT_OK,
                    data
                )
            }
            sendBridgeCallback(webIntentData?.callback, null, null, webIntentData?.context, response)
            val context = webIntentData?.context
            val callback = webIntentData?.callback
            val properties = mapOf(
                "request" to (response ?: ""),
                "context" to (context ?: ""),
                "callback" to (callback ?: "")
            )
            sendEvent("CALLBACK_RETURNED_TO_WEB_FROM_ACTIVITY_RESULT", properties)
            // Cleared so that a later result without a new launch does not reuse this callback.
            webIntentData = null
        } else {
            sendEvent("WEB_INTENT_DATA_EMPTY")
        }
    }

    // Failures while tracking are logged and never reach the caller
    private fun sendEvent(eventName: String, properties: Map<String, Any>? = null) {
        try {
            // Takes the tracker from SdkCore's factory, not from this activity's objectFactory.
            val eventTracker = SdkCore.getObjectFactory().get(EventTracker::class.java)
            val event = eventTracker.createEvent(eventName)
            if (properties != null) {
                // Each property is copied onto the event before it is tracked; a null map adds
                // nothing.
                for ((key, value) in properties) {
                    event.put(key, value)
                }
            }
            eventTracker.track(event)
        } catch (exception: Exception) {
            Logger.error("EventDebug", "error in send event")
        }
    }

}
