/*
 * Saves strings into one private SharedPreferences file, reached through the factory's application
 * context.
 */
package app.storage

import android.content.Context
import android.content.SharedPreferences
import core.ObjectFactory

/**
 * The SDK's values kept on the device.
 */
class LocalStore : ObjectStore {
    /**
     * The preferences are looked up on each call. ObjectFactory's context must already be set, or
     * reading the lateinit context throws.
     */
    override fun getSharedPreferences(): SharedPreferences =
        ObjectFactory.context.getSharedPreferences("com.valdano.intent.sdk.store", Context.MODE_PRIVATE)

    override fun save(key: String, value: String) {
        // apply writes to disk in the background, but later reads in this process see the new
        // value at once.
        getSharedPreferences().edit().putString(key, value).apply()
    }
}
