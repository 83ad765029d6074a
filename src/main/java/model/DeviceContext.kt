/*
 * Fills a JSON payload with the OS, API level, device model, SDK version and the merchant app's
 * package and version when the factory initialises it. InstrumentsApi sends this payload as
 * sdkContext.
 */
package model

import android.os.Build
import android.os.Parcelable
import app.device.PackageInfoProvider
import com.valdano.intent.sdk.api.PhonePe
import core.InitializationBundle
import core.ObjectFactory
import kotlinx.parcelize.Parcelize

/**
 * The device and merchant app the SDK runs in, sent with every request.
 */
@Parcelize
class DeviceContext() : BasePayload(), Parcelable {

    override fun init(objectFactory: ObjectFactory, initializationBundle: InitializationBundle?) {
        // Sets the objectFactory field before any keys are put.
        super.init(objectFactory, initializationBundle)
        put("os", "Android")
        // The numeric API level, for example 34, not the release name.
        put("osVersion", Build.VERSION.SDK_INT)
        put("deviceModel", Build.MODEL)
        put("sdkVersion", PhonePe.getSDKVersion())
        put("merchantAppId", objectFactory.getApplicationContext().packageName)
        // Reads the merchant app's version from the PackageInfoProvider supplied by the same
        // factory.
        put("merchantAppVersion", objectFactory.get(PackageInfoProvider::class.java).version)
    }
}
