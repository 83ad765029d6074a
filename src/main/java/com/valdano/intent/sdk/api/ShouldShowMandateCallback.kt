/*
 * Receives the result telling whether single and recurring mandates are supported.
 */
package com.valdano.intent.sdk.api

interface ShouldShowMandateCallback {
    fun onResponse(result: ShouldShowMandateCallbackResult)
}
