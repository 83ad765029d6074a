package com.valdano.intent.sdk.api

/**
 * The merchant's availability request: its [data] is sent as "request", with [headerMap] as headers.
 */
data class AvailabilityCheckRequest(val data: String?, val headerMap: Map<String, String> = emptyMap())
