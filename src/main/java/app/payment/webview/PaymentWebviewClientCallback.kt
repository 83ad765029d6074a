/*
 * What a payment web view client reports: load errors with the URL and an optional title, and
 * finished pages.
 */
package app.payment.webview

interface PaymentWebviewClientCallback {
    fun onErrorReceived(url: String, error: String, title: String?)

    fun onPageFinished(url: String)
}
