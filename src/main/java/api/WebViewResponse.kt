/*
 * An ApiResult that carries the URL to load and its PayPageContext.
 */
package api

import paypage.PayPageContext

class WebViewResponse(val url: String, val payPageContext: PayPageContext) : ApiResult()
