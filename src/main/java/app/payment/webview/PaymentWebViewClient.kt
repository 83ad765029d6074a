package app.payment.webview

import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import app.logging.Logger

/**
 * Forwards WebView page-finish and load-error events to the callback; the callback receives plain
 * strings, never the WebView objects themselves.
 */
class PaymentWebViewClient(private val callback: PaymentWebviewClientCallback) : WebViewClient() {

    override fun onReceivedError(
        view: WebView,
        request: WebResourceRequest,
        error: WebResourceError
    ) {
        super.onReceivedError(view, request, error)
        Logger.d(
            "EazyOTPWebviewClient",
            "WEBVIEW ERROR $error ${request.url}"
        )

        // Reports the failed request URL, the error's string form and the current page title; the
        // title may be null if no page has loaded yet.
        callback.onErrorReceived(
            request.url.toString(),
            error.toString(),
            view.title
        )
    }

    override fun onPageFinished(view: WebView, url: String) {
        super.onPageFinished(view, url)
        callback.onPageFinished(url)
    }

    override fun shouldOverrideUrlLoading(
        webView: WebView,
        request: WebResourceRequest
    ): Boolean {
        // Loads every requested URL in this same WebView instead of handing it to another app;
        // true tells the WebView the load is handled, so it does not load the URL a second time.
        webView.loadUrl(request.url.toString())
        return true
    }
}
