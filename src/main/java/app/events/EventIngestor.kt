/*
 * Sends a batch of raw JSON event strings to the ingestion endpoint, and keeps them locally if the
 * post fails. Each string becomes an EventPayload. The payloads are placed in an
 * EventsBatchPayload together with the device context. The batch is posted with the auth token as
 * the Authorization header. Unsent events build up in one stored string, and each new failure is
 * appended to it.
 */
package app.events

import core.ObjectFactory
import core.SdkCore
import app.logging.Logger
import app.network.ApiManager
import app.network.ApiCaller
import app.network.ApiClient
import app.network.ApiHost
import model.DeviceContext
import app.payload.EventPayload
import app.payload.EventsBatchPayload
import app.storage.LocalStore
import app.storage.ObjectStore
import com.valdano.intent.sdk.api.models.PhonePeEnvironment
import org.json.JSONException
import org.json.JSONObject

internal object EventIngestor {

    suspend fun ingestEvents(
        objectFactory: ObjectFactory,
        authToken: String?,
        events: Array<String>
    ) {
        val ingestRequest = IngestRequest(authToken, events, objectFactory)
        val apiCaller: ApiCaller = objectFactory.get(ApiManager::class.java)

        // The environment picks the host: UAT goes to the simulator UAT host, STAGE and
        // SIMULATOR_STAGE go to their own hosts, and any other value goes to production. The batch
        // path is then appended.
        val url =
            with(SdkCore.getEnvironment(objectFactory)) {
                when (this) {
                    PhonePeEnvironment.UAT -> ApiHost.SIMULATOR_UAT.url
                    PhonePeEnvironment.STAGE -> ApiHost.API_STAGE.url
                    PhonePeEnvironment.SIMULATOR_STAGE -> ApiHost.SIMULATOR_STAGE.url
                    else -> ApiHost.API_PRODUCTION.url
                }
            } + "/apis/pg-ingestion" +
                    "/client/v1/events/batch"
        val eventsBatchRequest = ingestRequest.run {
            val eventPayloads = ArrayList<JSONObject>(events.size)
            events.forEach {
                eventPayloads += objectFactory.get(EventPayload::class.java).run {
                    try {
                        // A JSONException, for example from an eventData value that is not an
                        // object, is only logged. The payload is still added with whatever fields
                        // were put before the failure.
                        val stringEvent = JSONObject(it)

                        // isNull is also true for a missing key, so an absent eventName is put as
                        // null.
                        put(
                            "eventName",
                            if (stringEvent.isNull("eventName")) null
                            else stringEvent.getString("eventName")
                        )

                        val eventData = if (stringEvent.isNull("eventData")) {
                            null
                        } else {
                            stringEvent.getJSONObject("eventData")
                        }

                        eventData?.keys()?.forEach { key ->
                            if (eventData.opt(key) != null) {
                                putEventData(key, eventData.opt(key))
                            }
                        }
                    } catch (e: JSONException) {
                        Logger.info("Event", String.format("JSONException caught, message = {%s}", e.message))
                    }

                    toJsonObject()
                }
            }
            // This local string shadows the events array. ArrayList.toString joins the objects
            // into JSON array text, which createJSONArray parses back.
            val events = eventPayloads.toString()

            objectFactory.get(EventsBatchPayload::class.java).apply {
                put("events", objectFactory.createJSONArray(events))
                put("sdkContext", objectFactory.get(DeviceContext::class.java).toJsonObject())
            }
        }
        val payload = eventsBatchRequest.toJsonString().replace("\n", "")

        // A missing token is sent as an empty Authorization value; the header is still included.
        val headers =
            mutableMapOf("Authorization" to (authToken ?: ""))
        val response = ApiClient.post(apiCaller, url, payload, headers)

        if (response.success) {
            Logger.logInfo("EventApi", "events ingested", null)
        } else {
            Logger.logInfo("EventApi", "Failed to inject event", null)
            // Failed events are appended to the ones already kept, separated by "@%#"
            val eventStore: ObjectStore = objectFactory.get(LocalStore::class.java)
            // Here events is the original parameter array again. For example, stored "a@%#b" plus
            // new ["c"] gives "a@%#b@%#c"; with nothing stored, the result is just "c".
            var newEvent = events.joinToString("@%#")
            eventStore.getSharedPreferences().getString("1bca992e", null)?.let {
                newEvent = it + "@%#" + newEvent
            }
            eventStore.save("1bca992e", newEvent)
        }
    }
}
