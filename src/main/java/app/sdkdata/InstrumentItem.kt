/*
 * A JsonMap item whose isAvailable reads false when the key is missing or null.
 */
package app.sdkdata

import model.JsonMap

class InstrumentItem : JsonMap() {
    fun isAvailable(): Boolean = get<Boolean?>("isAvailable") ?: false
}
