/*
 * Receives whether the payment app is available, together with a response code.
 */
package com.valdano.intent.sdk.api

interface CheckPhonePeAvailabilityCallback {
    fun onResponse(isAvailable: Boolean, responseCode: String)
}
