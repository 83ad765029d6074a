/*
 * Refreshes locally stored SDK settings from a remote config endpoint, but only once the stored
 * expiry time has passed. The single suspend function reads that expiry from preferences, builds
 * an environment-specific URL, calls it through ApiManager and, when the body parses with code
 * "SUCCESS", copies selected fields of data.sdkStartupConfig into storage keys. On a failed
 * request it instead moves the expiry forward by the last stored validity period, so retries wait.
 * Tracking events report fetch success, store failure and fetch failure, and errors raised while
 * tracking are only logged.
 */
package app.config

import core.EventTracker
import core.ObjectFactory
import core.SdkCore
import app.logging.Logger
import model.ConfigProvider
import model.ConfigResponse
import model.JsonMap
import app.network.ApiHost
import app.network.ApiManager
import com.valdano.intent.sdk.api.models.PhonePeEnvironment
import org.json.JSONObject
import java.util.Date

object ConfigSyncManager {
    /**
     * The given factory must supply ConfigProvider and ApiManager, and the static ObjectFactory
     * must hold the merchant id entry as a String, or the cast below throws before any request is
     * made.
     */
    suspend fun syncConfig(objectFactory: ObjectFactory) {
        val configProvider = objectFactory.get(ConfigProvider::class.java)

        // With nothing stored the default of 0 makes any current time larger, so a first run
        // always syncs.
        val configSyncRequired = System.currentTimeMillis() > configProvider.storage.preferences().getLong(
            "sdk_config_valid_till_ms",
            0
        )

        // While the stored expiry is still in the future the call returns here without touching
        // the network or storage.
        if (!configSyncRequired) {
            Logger.logInfo("ConfigApi", "Config refresh not required", null)
            return
        }

        Logger.logInfo("ConfigApi", "sdk config sync is required", null)

        val apiManager = objectFactory.get(ApiManager::class.java)
        val merchantId = ObjectFactory.get("com.valdano.android.sdk.MerchantId") as String
        // The URL is the environment base, then "/apis/pg-meta", then the config path with the
        // merchant id substituted; for merchant "M1" it ends in
        // "/apis/pg-meta/apis/sdk/v3/merchants/M1/config". Any environment other than the three
        // listed maps to the production host.
        val url = StringBuilder()
            .append(
                when(SdkCore.getEnvironment(objectFactory)){
                    PhonePeEnvironment.API_STAGE -> ApiHost.API_STAGE.baseUrl
                    PhonePeEnvironment.SIMULATOR_UAT -> ApiHost.SIMULATOR_UAT.baseUrl
                    PhonePeEnvironment.SIMULATOR_STAGE -> ApiHost.SIMULATOR_STAGE.baseUrl
                    else -> ApiHost.API_PRODUCTION.baseUrl
                }
            )
            .append("/apis/pg-meta")
            .append(
                "/apis/sdk/v3/merchants/{merchantId}/config".replace("{merchantId}", merchantId)
            )
            .toString()
        // The request is sent with no body, an empty query map and authentication turned off.
        val response = apiManager.request(
            url = url,
            body = null,
            qp = mutableMapOf(),
            authRequired = false
        )

        if (response.success) {
            Logger.logInfo("ConfigApi", "get sdk config success", null)

            try {
                // The tracker comes from SdkCore's object factory, not from the parameter, and its
                // failures are caught so they cannot stop the config from being parsed and stored.
                val eventTracker = SdkCore.getObjectFactory().get(EventTracker::class.java)
                eventTracker.track(eventTracker.createEvent("SDK_SYNC_CONFIG_SUCCESS"))
            } catch (e: Exception) {
                Logger.info("EventDebug", "error in send event")
            }

            // If parsing fails, the code is not "SUCCESS", or data is missing, nothing is stored
            // and the expiry stays in the past, so the next call tries again.
            val sdkConfigResponse : ConfigResponse?= JsonMap.fromJsonString(response.body, objectFactory, ConfigResponse::class.java)
            if(sdkConfigResponse==null){
                Logger.logInfo("ConfigApi", "not able to parse sdkConfigResponse", null)

            } else if(sdkConfigResponse.get("code") as String? == "SUCCESS"){
                Logger.logInfo("ConfigApi", "updating config", null)
                val sdkConfig = sdkConfigResponse.get("data") as JSONObject?
                if (sdkConfig != null) {
                    // Each setting is written only when its key is present, so absent keys keep
                    // their previously stored values. A value of the wrong JSON type throws at its
                    // getter; writes made before that point remain, later ones are skipped, and
                    // control moves to the catch block.
                    try {
                        if(sdkConfig.has("sdkStartupConfig")) {
                            val sdkStartupConfig = sdkConfig.getJSONObject("sdkStartupConfig")
                            if(sdkStartupConfig.has("availabilityCheck")){
                                val availabilityCheck = sdkStartupConfig.getJSONObject("availabilityCheck")
                                if(availabilityCheck.has("enabled")){
                                    configProvider.storage.putBoolean(
                                        key = "availability_check_enabled",
                                        value = availabilityCheck.getBoolean("enabled")
                                    )
                                }
                                if(availabilityCheck.has("timeoutMs")){
                                    configProvider.storage.putLong(
                                        key = "availability_check_timeout_ms",
                                        value = availabilityCheck.getLong("timeoutMs")
                                    )
                                }
                            }



                            if(sdkStartupConfig.has("eventBatching")){
                                val eventBatching = sdkStartupConfig.getJSONObject("eventBatching")

                                //events
                                if(eventBatching.has("enabled")){
                                    configProvider.storage.putBoolean(
                                        key = "event_batching_enabled",
                                        value = eventBatching.getBoolean("enabled")
                                    )
                                }
                                if(eventBatching.has("eventIngestionEnabled")){
                                    configProvider.storage.putBoolean(
                                        key = "event_batching_event_ingestion_enabled",
                                        value = eventBatching.getBoolean("eventIngestionEnabled")
                                    )
                                }
                                if(eventBatching.has("timeoutMs")){
                                    configProvider.storage.putLong(
                                        key = "event_batching_timeout_ms",
                                        value = eventBatching.getLong("timeoutMs")
                                    )
                                }
                                if(eventBatching.has("delayMs")){
                                    configProvider.storage.putLong(
                                        key = "event_batching_delay_ms",
                                        value = eventBatching.getLong("delayMs")
                                    )
                                }
                                if(eventBatching.has("batchSize")){
                                    // Batch size goes through its own storage method rather than a
                                    // named key.
                                    configProvider.storage.putBatchSize(
                                        batchSize = eventBatching.getInt("batchSize")
                                    )
                                }
                                if(eventBatching.has("localEventSizeLimit")){
                                    configProvider.storage.putLong(
                                        key = "event_local_event_size_limit",
                                        value = eventBatching.getLong("localEventSizeLimit"),
                                    )
                                }
                            }
                            if(sdkStartupConfig.has("validForMs")){
                                // The period is stored as well as the expiry because the failure
                                // branch reuses it to postpone retries.
                                configProvider.storage.putLong(
                                    key = "sdk_config_valid_for_ms",
                                    value = sdkStartupConfig.getLong("validForMs")
                                )

                                // Expiry is the period plus the current time: validForMs 3600000
                                // at time T stores T + 3600000, so calls during the next hour
                                // return early at the check above. Without validForMs in the
                                // response the old expiry stays, and the next call syncs again.
                                configProvider.storage.putLong(
                                    key = "sdk_config_valid_till_ms",
                                    value = sdkStartupConfig.getLong("validForMs") +
                                            System.currentTimeMillis()
                                )
                            }

                            // The storage key matches the JSON field name exactly.
                            if(sdkStartupConfig.has("sdk_config_is_should_show_enabled")){
                                configProvider.storage.putBoolean(
                                    key = "sdk_config_is_should_show_enabled",
                                    value = sdkStartupConfig.getBoolean("sdk_config_is_should_show_enabled")
                                )
                            }

                            if(sdkStartupConfig.has("paymentOptions")){
                                val paymentOptions = sdkStartupConfig.getJSONObject("paymentOptions")

                                if(paymentOptions.has("enabled")){
                                    configProvider.storage.putBoolean(
                                        key = "payment_options_is_enabled",
                                        value = paymentOptions.getBoolean("enabled")
                                    )
                                }
                                if(paymentOptions.has("timeoutMs")){
                                    configProvider.storage.putLong(
                                        key = "payment_options_api_timeout",
                                        value = paymentOptions.getLong("timeoutMs")
                                    )
                                }
                            }
                        }
                    } catch (e: Exception) {

                        // The event carries the exception message under "error", which may be
                        // null.
                        val eventData = HashMap<String, Any?>()
                        eventData.put("error", e.localizedMessage)

                        try {
                            val eventTracker = SdkCore.getObjectFactory().get(EventTracker::class.java)
                            val event = eventTracker.createEvent("SDK_SYNC_CONFIG_STORE_FAILED")
                            for ((key, value) in eventData) {
                                event.put(key, value)
                            }
                            eventTracker.track(event)
                        } catch (sendError: Exception) {
                            Logger.info("EventDebug", "error in send event")
                        }

                        // The raw message is appended to the log text with no separator.
                        Logger.info(
                            "IntentSDKConfig",
                            "error while reading intent sdk config"+e.message
                        )
                    }
                }
            }
        } else {
            // A failed request leaves every stored setting as it was; only the expiry changes
            // below.
            Logger.logInfo("ConfigApi", "get sdk config failed", null)

            // postpone the next sync by the last known validity period
            val validForMs = configProvider.storage.preferences().getLong(
                "sdk_config_valid_for_ms",
                0
            )

            // The next attempt is postponed by the last successful validity period: with 600000
            // stored, calls in the next ten minutes return early. If no period was ever stored it
            // reads 0, the expiry becomes the current time, and the next call syncs again.
            configProvider.storage.putLong(
                key = "sdk_config_valid_till_ms",
                value = validForMs + System.currentTimeMillis()
            )

            // Times are sent as Date values. Because the expiry was just set to period plus now,
            // lastUpdateTimeStr (expiry minus period) works out to the moment of this failure, not
            // the last successful sync.
            val eventData = hashMapOf<String,Any?>(
                "responseCode" to response.responseCode,
                "error" to response.body,
                "currentTimeStr" to Date(System.currentTimeMillis()),
                "expiresAtStr" to Date(configProvider.storage.preferences().getLong(
                    "sdk_config_valid_till_ms",
                    0
                )),
                "lastUpdateTimeStr" to Date((configProvider.storage.preferences().getLong(
                    "sdk_config_valid_till_ms",
                    0
                )-configProvider.storage.preferences().getLong(
                    "sdk_config_valid_for_ms",
                    0
                )))
            )

            // As in the other branches, a tracking error is logged and swallowed, so a sync
            // failure never throws from here.
            try {
                val eventTracker = SdkCore.getObjectFactory().get(EventTracker::class.java)
                val event = eventTracker.createEvent("SDK_SYNC_CONFIG_FAILED")
                for ((key, value) in eventData) {
                    event.put(key, value)
                }
                eventTracker.track(event)
            } catch (e: Exception) {
                Logger.info("EventDebug", "error in send event")
            }

        }

    }
}
