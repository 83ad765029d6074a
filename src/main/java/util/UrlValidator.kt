/*
 * Accepts a URL only when it uses the http or https scheme.
 */
package util

import android.webkit.URLUtil

object UrlValidator {
    fun isValid(url: String): Boolean = URLUtil.isHttpsUrl(url) || URLUtil.isHttpUrl(url)
}
