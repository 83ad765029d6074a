package sync

/**
 * How events are synced when the remote config sets nothing else.
 */
class SyncConfig(val batchSize: Int) {
    companion object {
        /**
         * JvmField makes it a plain static field for Java callers.
         */
        @JvmField
        val DEFAULT = SyncConfig(batchSize = 20)
    }
}
