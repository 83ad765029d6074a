package model

import com.valdano.intent.sdk.core.ObjectFactoryInitializationStrategy
import core.InitializationBundle
import core.ObjectFactory
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * A JSON object made by the [ObjectFactory].
 */
open class JsonMap : ObjectFactoryInitializationStrategy {

    /**
     * Set in init; reading it on a map not made by the factory throws.
     */
    lateinit var objectFactory: ObjectFactory

    private var json = JSONObject()

    override fun init(objectFactory: ObjectFactory, initializationBundle: InitializationBundle?) {
        this.objectFactory = objectFactory
    }

    /**
     * Never cached, so each get gives a new, empty map.
     */
    override fun isCachingAllowed(): Boolean = false

    /**
     * The value under [key], null when absent; the caller names its type.
     */
    @Suppress("UNCHECKED_CAST")
    fun <T> get(key: String): T = (if (json.isNull(key)) null else json.opt(key)) as T

    fun put(key: String, value: Any?) {
        // A null value removes key, as org.json put does.
        json.put(key, value)
    }

    /**
     * Returns the live object, so changes to it show in this map.
     */
    fun toJsonObject(): JSONObject = json

    fun toJsonString(): String = json.toString()

    override fun toString(): String = toJsonString()

    companion object {
        /**
         * Text that is not a JSON object gives an empty map.
         */
        fun <T : JsonMap> fromJsonString(jsonString: String?, objectFactory: ObjectFactory, clazz: Class<T>): T =
            objectFactory.get(clazz).apply {
                // The result is never null; bad text only empties the map.
                json = try {
                    JSONObject(jsonString.orEmpty())
                } catch (e: JSONException) {
                    JSONObject()
                }
            }

        // Null when index is out of range.
        fun get(jsonArray: JSONArray, index: Int): Any? = jsonArray.opt(index)
    }
}
