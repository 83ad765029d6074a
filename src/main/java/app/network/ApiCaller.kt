package app.network

import network.ApiCallResult
import network.ResponseListener

/**
 * One call in two forms: post reports to a listener, while request suspends and returns the
 * result.
 */
interface ApiCaller {
    /**
     * Posts [body] to [path] in the background and hands the result to [listener].
     */
    fun post(path: String, headers: Map<String, String>?, body: String, listener: ResponseListener)

    /**
     * A GET when [body] is null, else a JSON POST.
     */
    suspend fun request(
        url: String,
        body: String?,
        qp: MutableMap<String, String>,
        authRequired: Boolean,
        headers: Map<String, String> = emptyMap()
    ): ApiCallResult
}
