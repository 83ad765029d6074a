/*
 * Holds the store key under which EventSyncWorker looks up a SyncConfig.
 */
package app.constraints

object ConfigKeys {
    const val SYNC_CONFIG = "SYNC_CONFIG"
}
