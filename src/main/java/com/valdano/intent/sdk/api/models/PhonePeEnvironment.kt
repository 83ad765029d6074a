/*
 * The environments a merchant can pick; getEnvironment falls back to RELEASE when none is stored.
 */
package com.valdano.intent.sdk.api.models

enum class PhonePeEnvironment {
    RELEASE,
    UAT,
    STAGE,
    SIMULATOR_UAT,
    SIMULATOR_STAGE,
    API_STAGE
}
