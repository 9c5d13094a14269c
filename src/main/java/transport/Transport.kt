package transport

/** Limits of the event store. */
data class TransportDefaults(val maxStorageBytes: Long, val loadBatchSize: Int, val lockTimeoutMs: Int, val cleanUpAgeMs: Long, val maxBlobBytes: Int) {
    companion object {
        @JvmField val DEFAULT = TransportDefaults(10L * 1024 * 1024, 200, 10_000, 7L * 24 * 3600 * 1000, 80 * 1024)
    }
}

/** The transport configuration in force, set by the app. */
object TransportConfig {
    @Volatile @JvmField var current: Any? = null
}
