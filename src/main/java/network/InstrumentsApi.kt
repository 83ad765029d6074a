/*
 * Posts the mapping id and device context to the saved-instruments endpoint. The call carries a
 * bearer token read from the factory's key store. The body is then parsed into an SdkDataPayload.
 * fetch suspends and returns the payload, the HTTP code and the raw body together.
 */
package network

import app.network.ApiClient
import app.network.ApiManager
import app.sdkdata.SdkDataPayload
import core.ObjectFactory
import core.SdkCore
import model.DeviceContext
import model.JsonMap
import requests.RequestBuilder
import urls.UrlBuilder

/**
 * The gateway's saved instruments of a user, or the link to ask for the user's consent.
 */
class InstrumentsApi(private val objectFactory: ObjectFactory) {

    suspend fun fetch(mappingId: String?): ApiResultHolder {
        val request = objectFactory.get(RequestBuilder::class.java)
        request.put("mappingId", mappingId)
        request.put("sdkContext", objectFactory.get(DeviceContext::class.java).toJsonObject())
        val url = UrlBuilder.buildUrl(objectFactory, ApiConstants.getB2bPgApiSubPath(objectFactory), "/instruments/v1/sdk/saved")
        // The scheme prefix ends in a space because the token is appended directly after it.
        val scheme = if (SdkCore.useOBearer(objectFactory)) "O-Bearer " else "Bearer "
        val headers = mapOf("Authorization" to scheme + ObjectFactory.get("KEY_PRIMER_TOKEN"))
        val result = ApiClient.post(objectFactory.get(ApiManager::class.java), url, request.toJsonString(), headers)
        // If the body is null or is not a JSON object, fromJsonString returns an empty payload
        // instead of throwing. The code can then be -1 when no answer came.
        val payload = JsonMap.fromJsonString(result.response, objectFactory, SdkDataPayload::class.java)
        return ApiResultHolder(payload, result.responseCode, result.response)
    }
}
