/*
 * Receives whether the payment app should be shown to the user.
 */
package com.valdano.intent.sdk.api

interface ShowPhonePeCallback {
    fun onResponse(phonePeShouldShow: Boolean)
}
