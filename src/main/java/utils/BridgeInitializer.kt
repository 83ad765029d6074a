/*
 * Bridge helpers that resolve the target app, which is the simulator app or the payment app
 * depending on spin state. They check whether that app is installed and list the activities
 * matching an intent, all through the factory's application context.
 */
package utils

import android.content.Intent
import android.content.pm.ResolveInfo
import core.ObjectFactory
import core.SdkCore
import util.AppInfoProvider

object BridgeInitializer {
    /**
     * Registers [objectFactory] as the SDK's factory, so a page restored from its parcel keeps
     * working.
     */
    fun initialize(objectFactory: ObjectFactory) {
        // Replaces whatever factory SdkCore held, so later SdkCore lookups use this one.
        SdkCore.objectFactory = objectFactory
    }

    fun isAppInstalled(objectFactory: ObjectFactory): Boolean =
        AppInfoProvider.isPackageInstalled(objectFactory.getApplicationContext(), getPackageName(objectFactory))

    fun getPackageName(objectFactory: ObjectFactory): String = AppInfoProvider.resolveAppId(objectFactory)

    /**
     * Passes flags 0, so no extra match filtering is requested.
     */
    fun queryIntentActivities(objectFactory: ObjectFactory, intent: Intent): List<ResolveInfo> =
        objectFactory.getApplicationContext().packageManager.queryIntentActivities(intent, 0)
}
