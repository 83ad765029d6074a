package core

import app.config.ConfigSyncManager

/**
 * Brings the remote config up to date after init.
 */
class InitSyncWorker {

    /**
     * Throws PhonePeInitException when no factory has been set.
     */
    suspend fun run() {
        ConfigSyncManager.syncConfig(SdkCore.getObjectFactory())
    }
}
