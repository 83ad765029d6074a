/*
 * Receives either the payment context JSON on success, or an error kind with an optional message.
 */
package velnono

import org.json.JSONObject

interface PaymentContextCallback {
    fun onSuccess(context: JSONObject)

    fun onError(error: PaymentContextError, message: String?)
}
