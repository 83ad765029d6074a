/*
 * A WebChromeClient that overrides nothing, so every callback keeps the platform's default
 * behaviour.
 */
package app.chrome

import android.webkit.WebChromeClient

class CustomWebChromeClient : WebChromeClient()
