/*
 * A keyed string store that also exposes its SharedPreferences for reading.
 */
package app.storage

import android.content.SharedPreferences

interface ObjectStore {
    fun getSharedPreferences(): SharedPreferences

    fun save(key: String, value: String)
}
