package com.valdano.intent.sdk.api.models

/**
 * The kind of merchant app that uses the SDK.
 */
enum class SDKType {
    NATIVE,
    REACT_NATIVE,
    FLUTTER
}
