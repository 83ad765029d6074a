/*
 * Runs one payment flow for a caller: onCreate builds a PgPayViewModel from the intent extras,
 * then either starts the PG API call or replays a stored pay-mode response, and observes
 * resultLiveData and loadingLiveData. Each response ends the activity with an error, launches a
 * target app through an activity-result launcher, opens a WebViewFragment, or, as a PgResult,
 * finishes with a result intent. A target app's answer comes back through handleUpiAppResult,
 * which posts a PgResult into resultLiveData so that the same handler finishes. The launch flag
 * and the stored response survive recreation through the saved-state bundle. Both finish paths go
 * through finishWithResult, which tracks an event before setResult and finish.
 */
package com.valdano.intent.sdk.ui.b2bPg

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.ProgressBar
import androidx.activity.result.ActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.fragment.app.FragmentContainerView
import androidx.lifecycle.ViewModelProvider
import api.ApiErrorResponse
import api.ApiResponse
import api.ApiSuccessResponse
import api.AppLaunchResponse
import api.CollectResponse
import api.ParseErrorResponse
import api.PgResult
import api.WebViewResponse
import com.valdano.intent.sdk.R
import core.EventTracker
import core.ObjectFactory
import core.SdkCore
import json.IntentDataParser
import app.logging.Logger
import velnono.B2bPgBaseViewModel
import velnono.PgPayViewModel
import velnono.ViewModelFactory
import util.UrlValidator
import app.webpayment.BasePgActivity
import app.webview.WebViewFragment

/**
 * Activity that holds a pg view model, listens to its api responses and handles them.
 */
class B2bPgActivity : BasePgActivity() {

    /**
     * Guards against starting the target app twice when the same AppLaunchResponse is delivered
     * again, for example to the observer registered after recreation; it is saved and restored
     * with the "deeplink_launched" key.
     */
    var deeplinkLaunched: Boolean = false

    /**
     * Assigned only in onCreate when the flow extra is present; every later use assumes that
     * branch ran.
     */
    lateinit var b2BPgBaseViewModel: B2bPgBaseViewModel

    /**
     * Registered as a field initializer so the launcher exists before the activity is started, as
     * the Activity Result API requires; results reach handleUpiAppResult.
     */
    private val upiAppLauncher =
            registerForActivityResult(
                ActivityResultContracts.StartActivityForResult()
            ) { result ->
                handleUpiAppResult(result)
            }

    companion object {
        /**
         * Same key for the incoming intent extra and the saved-state entry, so a restored value
         * takes the intent value's place.
         */
        private const val KEY_B2B_PG_RESPONSE = "B2B_PG_Response"

        /**
         * Handles api response from [B2bPgBaseViewModel.resultLiveData].
         * [PgResult] represents that payment has finished and [finishWithResult] must be invoked.
         * Otherwise, the api data decides whether an app, a web view or an error is shown.
         */
        fun B2bPgActivity.handleApiResponse(apiResult: ApiResponse) {
            when (apiResult) {
                is ApiSuccessResponse -> {
                    val apiData = apiResult.apiData
                    Logger.logInfo("PgActivity", "handling api response: $apiData")
                    when (apiData) {
                        is ApiErrorResponse -> {
                            finishWithError("ERROR_B2B_API_RETURNED_ERROR", apiData.code)
                        }

                        is ParseErrorResponse -> {
                            finishWithError(
                                "ERROR_SDK_NOT_ABLE_TO_PARSE_B2B_RESPONSE",
                                apiData.message
                            )
                        }

                        is AppLaunchResponse -> {
                            val data = apiData.data
                            val targetAppPackageName = apiData.targetApp
                            val targetAppUri = Uri.parse(data)
                            // After finishWithError here, execution continues, but finish() has
                            // been called, so the isFinishing check below skips the launch.
                            if (targetAppPackageName.isNullOrBlank()) {
                                B2bPgBaseViewModel.sendOpenAppFailedEvent(targetAppUri?.toString(), targetAppPackageName, "TARGET_APP_PACKAGE_NAME_NULL")
                                Logger.logInfo("PgActivity", "Target app package name is null")
                                finishWithError("ERROR_TARGET_APP_PACKAGE_NAME_IS_NULL", null)
                            } else if (deeplinkLaunched) {
                                Logger.logInfo("PgActivity", "app intent was already launched")
                                return
                            }

                            val intent = Intent(Intent.ACTION_VIEW, targetAppUri)
                                .setPackage(targetAppPackageName)

                            if (!isFinishing) {
                                // Null means no activity in the named package handles an
                                // ACTION_VIEW of this URI, so the flow ends with an app-not-found
                                // error.
                                if (intent.resolveActivity(packageManager) != null) {
                                    // Send Event : OpenApp flow initiated, successful.

                                    val eventMap = mapOf(
                                        "intentUri" to targetAppUri?.toString(),
                                        "targetPackageName" to targetAppPackageName,
                                        "merchantAppId" to (objectFactory.getApplicationContext()?.packageName ?: "")
                                    )

                                    safeTrackEvent("B2B_PG_OPEN_APP_FOR_INTENT_SUCCESS", eventMap)

                                    Logger.logInfo(
                                        "PgActivity",
                                        "starting app $targetAppPackageName"
                                    )
                                    // The flag is set only after a successful launch, so a failed
                                    // resolve never blocks a later attempt.
                                    upiAppLauncher.launch(intent)
                                    // set the flag true to not open the deeplink again
                                    deeplinkLaunched = true
                                } else {
                                    Logger.logInfo(
                                        "PgActivity",
                                        "$targetAppPackageName cannot resolve intent"
                                    )
                                    B2bPgBaseViewModel.sendOpenAppFailedEvent(targetAppUri?.toString(), targetAppPackageName, "INTENT_RESOLVE_ACTIVITY_NULL")
                                    finishWithError(
                                        "ERROR_APP_NOT_FOUND_WITH_GIVEN_PACKAGE_NAME",
                                        null
                                    )
                                }
                            } else {
                                Logger.logInfo(
                                    "PgActivity",
                                    "activity is finishing, cannot launch intent"
                                )
                            }
                        }

                        // No app or page is shown; posting a non-cancelled "OK" PgResult makes the
                        // observer run handleApiResponse again, and the PgResult branch finishes
                        // with RESULT_OK.
                        CollectResponse -> {
                            safeTrackEvent("B2B_PG_HANDLE_COLLECT")
                            val data = PgResult(
                                "OK",
                                false,
                                null
                            )
                            b2BPgBaseViewModel.resultLiveData.value = data
                        }

                        is WebViewResponse -> {
                            val url = apiData.url
                            val payPageContext = apiData.payPageContext
                            val eventMap = mapOf(
                                "url" to url,
                                "merchantAppId" to (objectFactory.getApplicationContext()?.packageName ?: "")
                            )
                            safeTrackEvent("B2B_PG_WEBVIEW_OPENING_STARTED", eventMap)

                            // A blank or invalid URL ends the flow, with the URL itself as the
                            // error result.
                            if (url.isBlank() || !UrlValidator.isValid(url)) {
                                finishWithError("ERROR_UNSUPPORTED_WEB_VIEW_URL_ERROR", url)
                                return
                            }
                            Logger.logInfo("PgActivity", "opening in wv")
                            val progressBar = findViewById<ProgressBar>(R.id.progressBar)
                            // The page takes over from the spinner, so it is hidden before the
                            // fragment is added.
                            progressBar.visibility = View.GONE

                            // Stored in the shared ObjectFactory under "payPageContext" rather
                            // than in the fragment arguments.
                            ObjectFactory.put("payPageContext", payPageContext)

                            // After recreation the restored fragment keeps the page; the response
                            // delivered again must not replace it.
                            if (supportFragmentManager.findFragmentById(R.id.fragment_container_core_view) is WebViewFragment) return

                            val transaction = supportFragmentManager.beginTransaction()
                            val containerId =
                                findViewById<FragmentContainerView>(R.id.fragment_container_core_view).id
                            val webViewFragment = WebViewFragment()
                            webViewFragment.arguments = Bundle().apply {
                                putString("URL", url)
                                // The fragment gets the URL and the activity's objectFactory as a
                                // Parcelable.
                                putParcelable("data_factory", objectFactory)
                            }
                            transaction
                                .replace(
                                    containerId,
                                    webViewFragment
                                )
                                .commit()
                            return
                        }
                    }
                }
                is PgResult -> {
                    val response = apiResult.response
                    val wasCancelled = apiResult.cancelled
                    val payLoad = apiResult.payload

                    val intent = Intent().apply {
                        putExtra("key_txn_result", response)
                        // putExtras copies the payload after key_txn_result, so a payload entry
                        // under that key would replace it.
                        payLoad?.let { load -> putExtras(load) }
                    }

                    Logger.logInfo(
                        "PgActivity",
                        "exiting, was cancelled = $wasCancelled, key_txn_result = $response"
                    )

                    // The flag is compared to true, so a null value finishes with RESULT_OK.
                    if (wasCancelled == true) {
                        finishWithResult(Activity.RESULT_CANCELED, intent)
                    } else {
                        finishWithResult(Activity.RESULT_OK, intent)
                    }
                }
            }
        }

        /**
         * A null loading value leaves the progress bar as it is.
         */
        private fun B2bPgActivity.updateProgressVisibility(isLoading: Boolean?) {
            isLoading?.let {
                val progressBar = findViewById<View>(R.id.progressBar)
                progressBar.visibility = if (it) {
                    View.VISIBLE
                } else {
                    View.GONE
                }
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Without this extra no view model is built, so the activity finishes before touching
        // b2BPgBaseViewModel.
        val pgFlow = intent?.getStringExtra("KEY_B2B_PG_FLOW")

        if (pgFlow == null) {
            Logger.logError("PgActivity", "KEY_B2B_PG_FLOW key not found in intent extras")
            finishWithError("ERROR_SDK_INTERNAL_ERROR_NO_PG_VM", null)
            // Without a view model nothing below can run
            return
        } else {
            Logger.logInfo("PgActivity", "init pg vm of flow $pgFlow")
            val pgFragmentArguments = intent.extras
            // ViewModelProvider returns the retained instance after a configuration change, so the
            // view model's state outlives the activity.
            if (!::b2BPgBaseViewModel.isInitialized) {
                val viewModelFactory = ViewModelFactory(objectFactory, pgFragmentArguments)
                // Requested as PgPayViewModel, the type the cast before startPGAPICall depends on.
                b2BPgBaseViewModel = ViewModelProvider(
                    this,
                    viewModelFactory
                )[PgPayViewModel::class.java]
            }
        }

        var b2bPgResponse = intent.getStringExtra(KEY_B2B_PG_RESPONSE)

        // getString falls back to the intent value when the key is absent, so a saved response
        // takes priority.
        if (savedInstanceState != null) {
            deeplinkLaunched =
                savedInstanceState.getBoolean("deeplink_launched", false)

            b2bPgResponse =
                savedInstanceState.getString(KEY_B2B_PG_RESPONSE, b2bPgResponse)
        }

        // Set loading to true before starting API call
        b2BPgBaseViewModel.loadingLiveData.postValue(true)
        // Kept on the view model so onSaveInstanceState can persist it.
        b2BPgBaseViewModel.paymentModeJson = b2bPgResponse
        // Example: a first launch with no response extra makes the API call; after recreation with
        // a saved response, handlePaymentMode replays it without a new call.
        if (b2bPgResponse.isNullOrBlank()) {
            Logger.logInfo("PgBaseVm", "starting PG API call")
            (b2BPgBaseViewModel as PgPayViewModel).startPGAPICall()
        } else {
            Logger.logInfo("PgBaseVm", "PAY API response detected, not making API call")
            b2BPgBaseViewModel.handlePaymentMode(b2bPgResponse)
        }

        // Observers are registered after the work starts; LiveData delivers the latest value once
        // the activity is active, so a result set earlier is still handled, though only the most
        // recent one.
        b2BPgBaseViewModel.resultLiveData.observe(this) { apiResult ->
            handleApiResponse(apiResult)
        }

        b2BPgBaseViewModel.loadingLiveData.observe(this) { isLoading ->
            updateProgressVisibility(isLoading)
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)

        outState.putBoolean("deeplink_launched", deeplinkLaunched)
        // Blank values become null and are not saved, so a later restore falls back to the intent
        // extra.
        b2BPgBaseViewModel.paymentModeJson?.ifBlank { null }?.let { payMode ->
            outState.putString(KEY_B2B_PG_RESPONSE, payMode)
        }
    }

    private fun handleUpiAppResult(result: ActivityResult) {
        val resultCode = result.resultCode
        // Null when the returned intent has no data or the parser yields nothing.
        val jsonString = IntentDataParser.parse(result.data)?.toString()
        // Only RESULT_CANCELED counts as a user cancel; any other code is treated as completed.
        val isUserCancelled = resultCode == Activity.RESULT_CANCELED

        // A cancelled result without data falls back to a FAILED response
        val responseJson = if (isUserCancelled) {
            // Example: RESULT_CANCELED with no data gives the "FAILED" JSON and cancelled = true,
            // so the caller gets RESULT_CANCELED with that key_txn_result; RESULT_OK with no data
            // leaves the response null.
            jsonString ?: run {
                b2BPgBaseViewModel.objectFactory.createJsonMap("FAILED")?.toJsonString()
            }
        } else {
            jsonString
        }

        // Read from the view model for the event only.
        val targetPackageName = b2BPgBaseViewModel.openIntentWithApp

        val eventMap = mapOf(
            "response" to responseJson,
            "isUserCancelled" to isUserCancelled,
            "targetPackageName" to targetPackageName
        )
        safeTrackEvent("B2B_PG_UPI_APP_RETURNED_RESULT", eventMap)

        // Posting here, instead of finishing directly, sends the app's answer through
        // handleApiResponse's PgResult branch.
        b2BPgBaseViewModel.resultLiveData.value =
            PgResult(response = responseJson, cancelled = isUserCancelled, payload = null)
    }

    /**
     * Finishes with the given error code and an optional error result.
     */
    private fun finishWithError(errorCode: String, stateCode: String?) {
        // Errors always reach the caller as RESULT_CANCELED with key_error_code and, when given,
        // key_error_result.
        val data = Intent().apply {
            putExtra("key_error_code", errorCode)
            stateCode?.let { code -> putExtra("key_error_result", code) }
        }

        finishWithResult(Activity.RESULT_CANCELED, data)
    }

    private fun finishWithResult(resultCode: Int, intent: Intent) {
        // An intent without extras is tracked as an empty string.
        val extrasString = intent.extras?.toString() ?: ""
        // Track the result which was sent to merchant.
        val eventMap = mapOf(
            "resultCode" to resultCode.toString(),
            "intentExtras" to extrasString
        )
        safeTrackEvent("B2B_PG_MERCHANT_RESULT_SENT", eventMap)

        // setResult must come before finish for the caller to receive this code and intent.
        setResult(resultCode, intent)
        this.finish()
    }
}

/**
 * Sends an analytics event with optional params; failures are only logged.
 */
private fun safeTrackEvent(eventName: String, params: Map<String, Any?>? = null) {
    // Any Exception from the factory lookup, event creation or tracking is caught and logged, so a
    // tracking failure never interrupts the payment flow.
    try {
        val eventTracker = SdkCore.getObjectFactory().get(EventTracker::class.java)
        val event = eventTracker.createEvent(eventName)
        // Null values are put as they are; a null map adds no parameters.
        params?.forEach { (key, value) -> event.put(key, value) }
        eventTracker.track(event)
    } catch (e: Exception) {
        Logger.logError("EventDebug", "error in send event")
    }
}
