package com.valdano.intent.sdk.api

/**
 * Thrown by the SDK's calls made before init.
 */
class PhonePeInitException(message: String) : Exception(message)
