/*
 * Posts a JSON body with headers through any ApiCaller, passing no query parameters and no
 * authorisation header.
 */
package app.network

import network.ApiCallResult

object ApiClient {
    suspend fun post(apiCaller: ApiCaller, url: String, body: String, headers: Map<String, String>): ApiCallResult =
        apiCaller.request(url, body, mutableMapOf(), false, headers)
}
