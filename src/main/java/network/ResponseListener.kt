/*
 * Adapts a lambda so that each ApiCallResult is forwarded to it unchanged.
 */
package network

class ResponseListener(private val callback: (ApiCallResult) -> Unit) {
    fun onResponse(result: ApiCallResult) = callback(result)
}
