/*
 * Wraps one private SharedPreferences file, opened through ObjectFactory.context when a
 * ConfigProvider is built, in a Storage object. Each writer applies a single key asynchronously.
 * Both config and storage return that same Storage instance.
 */
package model

import android.content.Context
import android.content.SharedPreferences
import core.ObjectFactory

/**
 * The remote config as the SDK stores it.
 */
class ConfigProvider {
    val storage = Storage(ObjectFactory.context.getSharedPreferences("com.valdano.intent.sdk.config", Context.MODE_PRIVATE))
    val config get() = storage

    class Storage(private val sharedPreferences: SharedPreferences) {
        fun preferences(): SharedPreferences = sharedPreferences

        fun getPreferences(): SharedPreferences = sharedPreferences

        fun putBoolean(key: String, value: Boolean) = sharedPreferences.edit().putBoolean(key, value).apply()

        fun putLong(key: String, value: Long) = sharedPreferences.edit().putLong(key, value).apply()

        /**
         * Writes under BATCH_SIZE, the key EventsTest waits for after a config that sets
         * eventBatching.batchSize.
         */
        fun putBatchSize(batchSize: Int) = sharedPreferences.edit().putInt(BATCH_SIZE, batchSize).apply()
    }

    companion object {
        const val BATCH_SIZE = "event_batching_batch_size"
    }
}
