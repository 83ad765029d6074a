/*
 * Keeps tracked events on the device by appending each one, as a JSON string, to a single
 * SharedPreferences entry joined by SEPARATOR, until EventSyncWorker takes and clears that entry.
 * The factory creates one instance, gives it the LocalStore in init and caches it, so track works
 * only after init. Both classes lock on the EventTracker companion object, so an append and a
 * drain never interleave.
 */
package core

import app.storage.LocalStore
import app.storage.ObjectStore
import com.valdano.intent.sdk.core.ObjectFactoryInitializationStrategy
import org.json.JSONObject

/**
 * Keeps tracked events on the device until [EventSyncWorker] sends them.
 */
class EventTracker : ObjectFactoryInitializationStrategy {

    /**
     * Set in init. Calling track before init throws UninitializedPropertyAccessException.
     */
    private lateinit var store: ObjectStore

    override fun init(objectFactory: ObjectFactory, initializationBundle: InitializationBundle?) {
        store = objectFactory.get(LocalStore::class.java)
    }

    /**
     * Caching gives every caller that gets this class from the factory the same instance.
     */
    override fun isCachingAllowed(): Boolean = true

    fun createEvent(name: String) = Event(name)

    fun track(event: Event) {
        // The read and the save form one step under the lock; without it, two concurrent track
        // calls could each read the same list and one event would be dropped.
        synchronized(EventTracker) {
            val kept = store.getSharedPreferences().getString(EVENTS_KEY, null)
            // The first event is saved on its own, and later events are joined to the list. For
            // example, kept A plus a new B is saved as A@%#B.
            store.save(EVENTS_KEY, if (kept == null) event.toJsonString() else kept + SEPARATOR + event.toJsonString())
        }
    }

    class Event(private val name: String) {
        private val data = JSONObject()

        fun put(key: String, value: Any?) {
            // A null value is stored as JSONObject.NULL, so the key still appears in the JSON as
            // null instead of being dropped.
            data.put(key, value ?: JSONObject.NULL)
        }

        fun toJsonString(): String = JSONObject().put("eventName", name).put("eventData", data).toString()
    }

    companion object {
        // the same key and separator EventIngestor keeps failed batches under
        const val EVENTS_KEY = "1bca992e"
        /**
         * Events are split on this text when they are drained, so no event's JSON may contain it.
         */
        const val SEPARATOR = "@%#"
    }
}
