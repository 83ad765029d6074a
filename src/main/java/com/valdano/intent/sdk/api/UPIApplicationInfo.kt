/*
 * One installed UPI app: its package name, label and version code, as getUpiApps builds it.
 */
package com.valdano.intent.sdk.api

data class UPIApplicationInfo(val packageName: String, val applicationName: String, val version: Long)
