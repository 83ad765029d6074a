package api

import android.os.Bundle

/**
 * The payment's end: the response for the merchant and whether the user cancelled.
 */
class PgResult(val response: String?, val cancelled: Boolean?, val payload: Bundle?) : ApiResponse()
