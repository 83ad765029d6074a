package requests

import core.InitializationBundle
import core.ObjectFactory
import model.BasePayload
import util.AppInfoProvider

/**
 * The payment app the SDK talks to: its package and installed version.
 */
class PhonePeContextProvider : BasePayload() {

    override fun init(objectFactory: ObjectFactory, initializationBundle: InitializationBundle?) {
        super.init(objectFactory, initializationBundle)
        // Resolved on every make, so it follows the current environment.
        val appId = AppInfoProvider.resolveAppId(objectFactory)
        put("packageName", appId)
        // -1 when the app is not installed.
        put("versionCode", AppInfoProvider.getVersionCode(objectFactory, appId))
    }
}
