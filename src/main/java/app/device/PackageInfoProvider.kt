package app.device

import core.ObjectFactory

/**
 * The merchant app's own version.
 */
class PackageInfoProvider {
    /**
     * Read once, when the provider is constructed; a null versionName becomes "".
     */
    val version: String = ObjectFactory.context.run { packageManager.getPackageInfo(packageName, 0).versionName.orEmpty() }
}
