package pg

import app.webpayment.BasePgActivity

/**
 * Hands the app's answer back to the page's [callback].
 */
class SubEntityCallback(
    private val activity: BasePgActivity,
    private val callback: String?,
    private val context: String?
) : (String?) -> Unit {
    /**
     * Sends the page's own callback name and context back with the answer.
     */
    override fun invoke(result: String?) = activity.sendBridgeCallback(callback, null, null, context, result)
}
