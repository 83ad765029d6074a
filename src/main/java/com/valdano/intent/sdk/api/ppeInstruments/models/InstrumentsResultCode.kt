/*
 * Every outcome that onInstrumentsReady can report: SUCCESS, and each failure cause.
 */
package com.valdano.intent.sdk.api.ppeInstruments.models

enum class InstrumentsResultCode {
    SUCCESS,
    SDK_INIT_NOT_CALLED,
    INVALID_TOKEN,
    APP_NOT_INSTALLED,
    FEATURE_NOT_ENABLED,
    NETWORK_UNAVAILABLE,
    ACTIVITY_WEAK_REF_DESTROYED,
    OLD_APP,
    INVALID_API_RESPONSE,
    DUPLICATE_INTENT_LAUNCH
}
