/*
 * Takes all the events EventTracker has kept and sends them through EventIngestor in batches, each
 * sent with the primer token. It returns early when the SDK has no factory, when ingestion is
 * switched off in config, or when no events are kept.
 */
package core

import app.constraints.ConfigKeys
import app.events.EventIngestor
import app.storage.LocalStore
import model.ConfigProvider
import sync.SyncConfig

/**
 * Sends the kept events to the ingestion API in batches, with the primer token.
 */
class EventSyncWorker {

    suspend fun run() {
        val objectFactory = SdkCore.objectFactory ?: return
        val preferences = objectFactory.get(ConfigProvider::class.java).storage.preferences()
        // A missing flag counts as enabled.
        if (!preferences.getBoolean("event_batching_event_ingestion_enabled", true)) return
        val store = objectFactory.get(LocalStore::class.java).getSharedPreferences()
        // The events are read and their key removed inside the same lock that EventTracker.track
        // holds. An event tracked during a drain therefore starts a new list instead of being
        // lost, and a drained event is not sent twice.
        val events = synchronized(EventTracker) {
            store.getString(EventTracker.EVENTS_KEY, null)?.also { store.edit().remove(EventTracker.EVENTS_KEY).apply() }
        } ?: return
        // With no SyncConfig registered, SyncConfig.DEFAULT supplies the batch size.
        val syncConfig = ObjectFactory.get(ConfigKeys.SYNC_CONFIG) as SyncConfig? ?: SyncConfig.DEFAULT
        // A stored preference overrides SyncConfig's batch size. For example, five kept events
        // with a size of 2 go out as batches of 2, 2 and 1. The size must be positive, or chunked
        // throws.
        val batchSize = preferences.getInt(ConfigProvider.BATCH_SIZE, syncConfig.batchSize)
        events.split(EventTracker.SEPARATOR).chunked(batchSize).forEach {
            EventIngestor.ingestEvents(objectFactory, ObjectFactory.get("KEY_PRIMER_TOKEN") as String?, it.toTypedArray())
        }
    }
}
