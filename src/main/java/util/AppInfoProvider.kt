package util

import android.content.Context
import android.content.pm.PackageManager
import androidx.core.content.pm.PackageInfoCompat
import core.ObjectFactory
import core.SdkCore
import java.security.MessageDigest

class AppInfoProvider {
    companion object {
        /**
         * Only NameNotFoundException means not installed; other errors reach the caller.
         */
        fun isPackageInstalled(context: Context, packageName: String): Boolean = try {
            context.packageManager.getPackageInfo(packageName, 0)
            true
        } catch (e: PackageManager.NameNotFoundException) {
            false
        }

        /**
         * The app the SDK talks to: the simulator app while spin is active, else the payment app.
         */
        fun resolveAppId(objectFactory: ObjectFactory): String =
            if (SdkCore.isSpinActive(objectFactory)) KnownUpiApps.SIMULATOR_APP else KnownUpiApps.PAYMENT_APP

        /**
         * SHA-256 of [value] in lower-case hex.
         */
        fun hash(value: String): String =
            MessageDigest.getInstance("SHA-256").digest(value.toByteArray()).joinToString("") { "%02x".format(it) }

        /**
         * The installed version code of [packageName], -1 when it is not installed.
         */
        fun getVersionCode(objectFactory: ObjectFactory, packageName: String): Long = try {
            // Gives the long version code on every API level.
            PackageInfoCompat.getLongVersionCode(objectFactory.getApplicationContext().packageManager.getPackageInfo(packageName, 0))
        } catch (e: PackageManager.NameNotFoundException) {
            -1L
        }
    }
}
