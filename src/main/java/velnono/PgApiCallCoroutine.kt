/*
 * Runs the payment call and, for PAY_PAGE requests only, the pay page context fetch concurrently,
 * then routes the outcome to the view model. On success the fetched token is stored before
 * handlePaymentMode builds the result. On failure it picks an error message, sends a failure event
 * and posts an error result. The loading flag is cleared on both paths.
 */
package velnono

import android.content.Context
import android.net.ConnectivityManager
import com.valdano.intent.sdk.api.models.transaction.paymentMode.B2bPgPaymentModeType
import core.EventTracker
import core.SdkCore
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import app.logging.Logger
import api.ApiErrorResponse
import api.ApiSuccessResponse

suspend fun pgApiCallCoroutine(
    viewModel: PgPayViewModel
) = coroutineScope {
    val jobNumber = PgPayViewModel.counter

    val payment = async {
        pgPaymentApiCoroutine(
            viewModel
        )
    }

    // Stays null for other mode types, so no context fetch is started for them.
    val initPgResult =
        if (viewModel.request.paymentModeType == B2bPgPaymentModeType.PAY_PAGE.name) {
            async {
                initPgCoroutine(viewModel)
            }
        } else null

    val paymentResult = payment.await()
    if (paymentResult.isSuccess) {
        Logger.info("PgV2Vm", "api call success")
        // The token is applied only after the payment call succeeds; a null token leaves the pay
        // page context unchanged.
        if (initPgResult != null) {
            val paymentContextToken = initPgResult.await()
            if (paymentContextToken != null) {
                Logger.info("PgV2Vm", "updating pay page context")
                viewModel.payPageContext.contextToken = paymentContextToken
                viewModel.payPageContext.flowId =
                    viewModel.objectFactory["flowId"] as String? ?: ""
            }
        }
        viewModel.handlePaymentMode((paymentResult.response))
    } else {
        Logger.info("PgV2Vm", "api call failure")

        val errorCode = paymentResult.responseCode
        val error = run {
            val context = viewModel.paymentHelper.objectFactory.getApplicationContext()
            val hasNetwork = (context.getSystemService(
                Context.CONNECTIVITY_SERVICE
            ) as ConnectivityManager).activeNetworkInfo?.isConnectedOrConnecting == true

            if (hasNetwork) {
                // With a network, the server response is preferred. For example, a 500 with a null
                // body gives "Something went wrong: 500". Without a network the message is fixed,
                // whatever the code.
                paymentResult.response ?: "Something went wrong: $errorCode"
            } else {
                "Network unavailable."
            }
        }

        val map =
            mapOf(
                "responseCode" to errorCode.toString(),
                "error" to error
            )
        try {
            val tracker = SdkCore.getObjectFactory().get(
                EventTracker::class.java
            )
            val event = tracker.createEvent("B2B_PG_API_CALL_FAILED")
            for ((key, value) in map) {
                event.put(key, value)
            }
            tracker.track(event)
        } catch (ignored: Exception) {
            Logger.error("EventDebug", "error in send event")
        }

        // Wrapped in ApiSuccessResponse like the results of handlePaymentMode, so observers unwrap
        // one shape.
        viewModel.resultLiveData.postValue(ApiSuccessResponse(ApiErrorResponse(error)))
        viewModel.loadingLiveData.postValue(false)
    }
}
