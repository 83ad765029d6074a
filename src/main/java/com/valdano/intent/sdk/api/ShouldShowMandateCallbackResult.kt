package com.valdano.intent.sdk.api

/**
 * Tells which mandate flows are supported.
 *
 * @property isSingleMandateSupported  boolean indicating if the flow for single mandate option is supported
 * @property isRecurringMandateSupported boolean indicating if the flow for recurring mandate option is supported
 */
class ShouldShowMandateCallbackResult(
    val isSingleMandateSupported: Boolean,
    val isRecurringMandateSupported: Boolean
)
