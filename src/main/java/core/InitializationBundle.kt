package core

/**
 * Values handed to a class when the [ObjectFactory] makes it.
 */
class InitializationBundle {
    private val values = HashMap<String, Any?>()

    fun put(key: String, value: Any?) {
        values[key] = value
    }

    /**
     * A key stored with null also gives defaultValue.
     */
    fun get(key: String, defaultValue: Any?): Any? = values[key] ?: defaultValue
}
