package com.valdano.intent.sdk.api

/**
 * Marks what a merchant app may call.
 */
@Retention(AnnotationRetention.BINARY)
annotation class MerchantAPI
