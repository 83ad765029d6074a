/*
 * The result codes the SDK sends back to the web page after bridge calls.
 */
package com.valdano.intent.sdk.bridges.models

enum class SDKTOWebResponse {
    APP_INTENT_LAUNCH_SUCCESS,
    APP_INTENT_LAUNCH_FAILED,
    RESULT_OK,
    RESULT_CANCELLED,
    GENERIC_EXCEPTION
}
