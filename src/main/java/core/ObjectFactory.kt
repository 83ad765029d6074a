package core

import android.content.Context
import android.os.Parcelable
import com.valdano.intent.sdk.core.ObjectFactoryInitializationStrategy
import json.ResponseMap
import kotlinx.parcelize.Parcelize
import org.json.JSONArray
import java.util.Collections

/**
 * Service locator of the SDK. Its key-value store and the application context are static, so a
 * factory read back from a Parcel sees what init put there.
 */
@Parcelize
class ObjectFactory() : Parcelable {

    /**
     * Keeps the application context, so the static field holds no activity.
     */
    constructor(context: Context) : this() {
        ObjectFactory.context = context.applicationContext
    }

    class Store {
        /**
         * Synchronized because every factory, on any thread, shares this one map.
         */
        val objects: MutableMap<String, Any?> = Collections.synchronizedMap(HashMap())
    }

    /**
     * The simulator has one fixed user, so no app is asked for the mapping id.
     */
    val simulatorMappingId: String
        get() = "SIMULATOR_USER"

    /**
     * Makes [clazz] with its no-arg constructor; a class that implements
     * [ObjectFactoryInitializationStrategy] is initialised and, when it allows, cached.
     */
    operator fun <T> get(clazz: Class<T>, initializationBundle: InitializationBundle? = null): T {
        // A cached instance comes back as is; the bundle is then ignored.
        store.objects[clazz.name]?.let { return clazz.cast(it)!! }
        // Needs a public no-arg constructor; reflection errors reach the caller.
        val instance = clazz.getDeclaredConstructor().newInstance()
        if (instance is ObjectFactoryInitializationStrategy) {
            instance.init(this, initializationBundle)
            // Asked only after init, so the answer may depend on init's state.
            if (instance.isCachingAllowed()) {
                store.objects[clazz.name] = instance
            }
        }
        return instance
    }

    /**
     * Same static store as the companion get, whichever factory is used.
     */
    operator fun get(key: String): Any? = store.objects[key]

    fun metaData(key: String): Any? = get(key)

    /**
     * Throws until a factory has been made with the Context constructor.
     */
    fun getApplicationContext(): Context = context

    /**
     * A JSON map holding only a status, the result sent when the user cancels or an app answers
     * nothing.
     */
    fun createJsonMap(status: String): ResponseMap = get(ResponseMap::class.java).apply { put("status", status) }

    /**
     * Throws JSONException when the text is not a JSON array.
     */
    fun createJSONArray(json: String) = JSONArray(json)

    companion object {
        lateinit var context: Context

        val store = Store()

        fun get(key: String): Any? = store.objects[key]

        fun put(key: String, value: Any?) {
            store.objects[key] = value
        }
    }
}
