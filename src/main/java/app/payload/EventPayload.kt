package app.payload

import model.BasePayload
import org.json.JSONObject

/**
 * One event as the ingestion API takes it: its name and its data.
 */
class EventPayload : BasePayload() {
    /**
     * Creates the eventData object on the first put and adds to that same object afterwards.
     */
    fun putEventData(key: String, value: Any?) {
        (get<JSONObject?>("eventData") ?: JSONObject().also { put("eventData", it) }).put(key, value)
    }
}
