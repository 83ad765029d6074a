/*
 * Wraps the callback-based pay page context fetch in a suspend call that returns the merchantToken
 * string, or null when the fetch reports an error or the key is missing.
 */
package velnono

import app.constraints.UserMappingIdMethod
import core.SdkCore
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine
import org.json.JSONObject

suspend fun initPgCoroutine(viewModel: PgPayViewModel): String? {
    return suspendCoroutine { continuation ->
        val factory = viewModel.objectFactory
        SdkCore.fetchPayPageContext(factory, UserMappingIdMethod(factory), object : PaymentContextCallback {
            override fun onSuccess(context: JSONObject) {
                // getString throws when merchantToken is absent, so the catch resumes with null
                // instead of leaving the coroutine suspended.
                return try {
                    val merchantToken: String = context.getString("merchantToken")
                    continuation.resume(merchantToken)
                } catch (e: Exception) {
                    continuation.resume(null)
                }
            }

            override fun onError(error: PaymentContextError, message: String?) {
                continuation.resume(null)
            }
        })
    }
}
