package com.valdano.intent.sdk.api

/**
 * Listener for a user validity check; the status arrives as a plain String.
 */
interface UserValidityCallback {
    /**
     * @param userStatus a [UserValidityStatus] value
     */
    fun onResponse(userStatus: String)
}
