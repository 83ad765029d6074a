/*
 * Turns the payment API's raw JSON reply into one result variant and publishes it to observers,
 * together with a loading flag that is cleared afterwards. handlePaymentMode stores the reply,
 * sends a success event, parses it and picks collect, app launch, web view or parse error in a
 * fixed priority order. Any failure while sending analytics events is logged and swallowed, so
 * event tracking cannot interrupt the payment flow.
 */
package velnono

import android.os.Bundle
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import core.EventTracker
import core.ObjectFactory
import core.SdkCore
import app.init.SdkInitStrategy
import app.logging.Logger
import model.DeviceContext
import model.JsonMap
import pgmodel.B2bPgPayResponse
import api.ApiResponse
import api.ApiResult
import api.ApiSuccessResponse
import api.AppLaunchResponse
import api.CollectResponse
import api.ParseErrorResponse
import api.WebViewResponse

abstract class B2bPgBaseViewModel(
    val objectFactory: ObjectFactory,
    bundle: Bundle?
) : ViewModel() {

    final val paymentHelper = objectFactory.get(SdkInitStrategy::class.java)
    /**
     * Null when there is no bundle or key; AppLaunchResponse then receives an empty target app
     * through orEmpty.
     */
    val openIntentWithApp = bundle?.getString("openIntentWithApp")

    val resultLiveData = MutableLiveData<ApiResponse>()
    /**
     * Keeps the last raw reply given to handlePaymentMode, even one that fails to parse.
     */
    var paymentModeJson: String? = null
    val loadingLiveData = MutableLiveData<Boolean?>(false)

    init {
        // read from the bundle but not used
        bundle?.getParcelable<DeviceContext>("sdk_context")
    }

    /**
     * Checks run in order: UPI_COLLECT beats any intentUrl, and intentUrl beats redirectUrl. For
     * example, a reply carrying both URLs yields AppLaunchResponse. A null or unparsable reply
     * gives ParseErrorResponse.
     */
    fun handlePaymentMode(response: String?) {
        paymentModeJson = response

        sendEvent("B2B_PG_API_CALL_SUCCESS")

        val result: ApiResult =
            when (val jsonMap = JsonMap.fromJsonString(response, objectFactory, B2bPgPayResponse::class.java)) {
                null -> {
                    ParseErrorResponse(response)
                }

                else -> {
                    when {
                        (jsonMap.get("paymentModeType") as String?).equals(
                            other = "UPI_COLLECT",
                            ignoreCase = true
                        ) -> {
                            CollectResponse
                        }

                        (jsonMap.get("intentUrl") as String?)?.isNotBlank() == true -> {
                            AppLaunchResponse(
                                data = (jsonMap.get("intentUrl") as String?).orEmpty(),
                                targetApp = openIntentWithApp.orEmpty()
                            )
                        }

                        (jsonMap.get("redirectUrl") as String?)?.isNotBlank() == true -> {
                            // Takes the pay page context from the PgPayViewModel subclass, which
                            // pgApiCallCoroutine may already have filled with a token and flow id.
                            WebViewResponse(
                                url = (jsonMap.get("redirectUrl") as String?).orEmpty(),
                                (this as PgPayViewModel).payPageContext
                            )
                        }

                        else -> {
                            ParseErrorResponse(response)
                        }
                    }
                }
            }

        // Every outcome here is wrapped in ApiSuccessResponse, including ParseErrorResponse.
        // postValue allows this to run from any thread.
        resultLiveData.postValue(ApiSuccessResponse(result))
        loadingLiveData.postValue(false)
    }

    private fun sendEvent(name: String) {
        try {
            val tracker = SdkCore.getObjectFactory().get(EventTracker::class.java)
            tracker.track(tracker.createEvent(name))
        } catch (ignored: Exception) {
            Logger.error("EventDebug", "error in send event")
        }

    }


    companion object {
        /**
         * Adds the three fields to the event as extra properties; null URI or package values go to
         * put unchanged.
         */
        fun sendOpenAppFailedEvent(intentUri: String?, targetPackageName: String?, failureReason: String){
            val map = mapOf(
                "intentUri" to intentUri,
                "targetPackageName" to targetPackageName,
                "failureReason" to failureReason
            )
            try {
                val tracker = SdkCore.getObjectFactory().get(
                    EventTracker::class.java
                )
                val event = tracker.createEvent("B2B_PG_OPEN_APP_FOR_INTENT_FAILED")
                for ((key, value) in map) {
                    event.put(key, value)
                }
                tracker.track(event)
            } catch (ignored: Exception) {
                Logger.error("EventDebug", "error in send event")
            }
        }
    }

}
