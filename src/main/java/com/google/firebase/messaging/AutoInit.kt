package com.google.firebase.messaging

fun interface SyncTarget {
    fun startSyncIfNecessary()
}

/** The auto-init setting: isEnabled() tells whether it is on; [messaging] is synced when it is. */
class AutoInit(@JvmField val messaging: SyncTarget, @JvmField var enabled: Boolean) {
    fun isEnabled() = enabled
}

/** The handler of a data-collection change, holding the auto-init setting [autoInit]. */
class DataCollectionChangeHandler(@JvmField val autoInit: AutoInit)
