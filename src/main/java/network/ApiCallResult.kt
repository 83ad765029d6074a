package network

/**
 * The outcome of one HTTP call; [responseCode] is -1 when no answer came.
 */
class ApiCallResult(val isSuccess: Boolean, val response: String?, val responseCode: Int) {
    /**
     * success and body are the same values as isSuccess and response.
     */
    val success: Boolean
        get() = isSuccess

    val body: String?
        get() = response
}
