/*
 * Builds the JSON string sent back to the page: the response name goes under CODE and the message
 * under MESSAGE. With org.json, a null message leaves the MESSAGE key out.
 */
package com.valdano.intent.sdk.bridges

import com.valdano.intent.sdk.bridges.models.SDKTOWebResponse
import org.json.JSONObject

object WebBridgeUtils {
    fun createSDKToWebResponse(response: SDKTOWebResponse, message: String?): String =
        JSONObject().put(BridgeHandler.CODE, response.name).put(BridgeHandler.MESSAGE, message).toString()
}
