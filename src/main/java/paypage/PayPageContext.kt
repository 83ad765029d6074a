package paypage

import android.webkit.JavascriptInterface

/**
 * What the pay page reads from the SDK.
 */
class PayPageContext {
    /**
     * Only the getters are exposed to the page's JavaScript.
     */
    @get:JavascriptInterface
    var contextToken: String = ""

    @get:JavascriptInterface
    var flowId: String = ""

    @get:JavascriptInterface
    var data: String = ""
}
