/*
 * Sends one analytics event for each bridge intent result, with a null response sent as an empty
 * string.
 */
package bridge

import app.logging.Logger

object BridgeLogger {
    fun log(result: String, response: String?) = Logger.sendEvent(
        "BRIDGE_INVOKE_APP_INTENT_RESPONSE_RETURNED",
        mapOf("result" to result, "response" to response.orEmpty())
    )
}
