package core

import kotlin.coroutines.Continuation
import kotlin.coroutines.resume

/**
 * Resumes a suspended caller with the app's answer; no answer resumes it with "".
 */
class ResultCallback(private val continuation: Continuation<String>) : (String?) -> Unit {
    override fun invoke(result: String?) = continuation.resume(result.orEmpty())
}
