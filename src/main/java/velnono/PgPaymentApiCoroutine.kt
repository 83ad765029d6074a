/*
 * Builds and posts the payment request. It sets an Authorization header from the request token,
 * picks a path by payment mode type, and sends a body that combines the payment mode JSON with the
 * device context. The client's call result is returned unchanged.
 */
package velnono

import com.valdano.intent.sdk.api.models.transaction.paymentMode.B2bPgPaymentModeType
import core.SdkCore
import app.logging.Logger
import model.DeviceContext
import network.ApiCallResult
import app.network.ApiClient
import network.ApiConstants
import app.network.ApiManager
import org.json.JSONObject
import pgmodel.B2bPgPayRequest
import urls.UrlBuilder

suspend fun pgPaymentApiCoroutine(
    viewModel: PgPayViewModel
): ApiCallResult {
    val token = viewModel.request.token
    val paymentModeString = viewModel.request.paymentModeJsonString
    val objectFactory = viewModel.objectFactory
    val paymentModeType = viewModel.request.paymentModeType

    val deviceContext =
        objectFactory.get(DeviceContext::class.java)

    Logger.info("APIHelperV2", "starting pg payment api call")

    val headers = mutableMapOf<String, String>()
    // The prefix depends on an SDK setting, and the token is appended directly after its trailing
    // space.
    val bearer = if (SdkCore.useOBearer(objectFactory)) {
        "O-Bearer "
    } else {
        "Bearer "
    }
    headers["Authorization"] = bearer + token

    val apiManager: ApiManager = objectFactory.get(ApiManager::class.java)
    // PAY_PAGE goes to "/checkout/v2/sdk/pay" and every other type to "/payments/v2/sdk/pay", both
    // under the configured sub path.
    val url =
        if (paymentModeType == B2bPgPaymentModeType.PAY_PAGE.name) {
            "/checkout"
        } else {
            "/payments"
        }

    val apis = ApiConstants.getB2bPgApiSubPath(objectFactory)

    val urlString = UrlBuilder.buildUrl(objectFactory, apis, url + "/v2/sdk/pay")
    val data = objectFactory.get(B2bPgPayRequest::class.java)
    // JSONObject throws JSONException if paymentModeJsonString is not valid JSON, before any
    // request is sent.
    data.put("paymentMode", JSONObject(paymentModeString))
    data.put("sdkContext", deviceContext.toJsonObject())
    val dataString = data.toJsonString()
    return ApiClient.post(
        apiManager,
        urlString,
        dataString,
        headers
    )
}
