/*
 * Implements ApiCaller over HttpURLConnection on the IO dispatcher. request builds the URL from
 * the encoded query map and adds the caller's headers. When authRequired is set, it also adds a
 * bearer header carrying the primer token. A non-null body turns the request into a JSON POST.
 * Every HTTP answer or IOException becomes an ApiCallResult instead of a thrown exception. post
 * runs request in a new coroutine and passes the result to the listener.
 */
package app.network

import core.ObjectFactory
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import network.ApiCallResult
import network.ResponseListener
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder

class ApiManager : ApiCaller {

    override fun post(path: String, headers: Map<String, String>?, body: String, listener: ResponseListener) {
        // A new scope is made on each call, so the work is tied to no lifecycle, and the listener
        // is called on an IO thread.
        CoroutineScope(Dispatchers.IO).launch {
            listener.onResponse(request(path, body, mutableMapOf(), false, headers.orEmpty()))
        }
    }

    override suspend fun request(
        url: String,
        body: String?,
        qp: MutableMap<String, String>,
        authRequired: Boolean,
        headers: Map<String, String>
    ): ApiCallResult = withContext(Dispatchers.IO) {
        // Keys and values are form-encoded and joined with &. For example, {a="1 b", c="x&y"}
        // becomes a=1+b&c=x%26y, and an empty map leaves the URL without a question mark.
        val query = qp.entries.joinToString("&") { URLEncoder.encode(it.key, "UTF-8") + "=" + URLEncoder.encode(it.value, "UTF-8") }
        val connection = URL(if (query.isEmpty()) url else "$url?$query").openConnection() as HttpURLConnection
        try {
            headers.forEach { (key, value) -> connection.setRequestProperty(key, value) }
            if (authRequired) {
                // The token is read from the entry setPrimerToken writes in the factory's shared
                // store.
                connection.setRequestProperty("Authorization", "Bearer " + ObjectFactory.get("KEY_PRIMER_TOKEN"))
            }
            // Without a body the request stays a GET, and no Content-Type header is sent.
            if (body != null) {
                connection.requestMethod = "POST"
                connection.doOutput = true
                connection.setRequestProperty("Content-Type", "application/json")
                connection.outputStream.use { it.write(body.toByteArray()) }
            }
            val code = connection.responseCode
            // Responses with code 400 or higher carry their body on errorStream, which can be
            // null; a null stream gives a null body.
            val stream = if (code < 400) connection.inputStream else connection.errorStream
            // Only 2xx counts as success, so a 3xx or 4xx answer comes back with its body but
            // marked as failed.
            ApiCallResult(code in 200..299, stream?.bufferedReader()?.use { it.readText() }, code)
        } catch (e: IOException) {
            // Code -1 marks a failure before any HTTP status was read, and the exception's message
            // takes the place of the body.
            ApiCallResult(false, e.message, -1)
        } finally {
            // The connection is disconnected on every path, including after an IOException.
            connection.disconnect()
        }
    }
}
