package com.valdano.intent.sdk.api

/**
 * Validity of a user: valid (VALID), invalid (INVALID) or not known (UNKNOWN).
 */

@MerchantAPI
enum class UserValidityStatus(
    val value: String
) {
    VALID("VALID"),
    INVALID("INVALID"),
    UNKNOWN("UNKNOWN");

    companion object {
        /**
         * Maps only true to VALID and false to INVALID; UNKNOWN is never returned here.
         */
        fun getValidityStatus(status: Boolean): String {
            return if (status) {
                VALID.value
            } else {
                INVALID.value
            }
        }
    }

}
