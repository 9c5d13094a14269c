package com.google.firebase.messaging

fun interface SyncTarget {
    fun startSyncIfNecessary()
}

/** The auto-init setting: b() tells whether it is on; [e] is synced when it is. */
class r_2(@JvmField val e: SyncTarget, @JvmField var enabled: Boolean) {
    fun b() = enabled
}

/** The handler of a data-collection change, holding the auto-init setting [a]. */
class q_2(@JvmField val a: r_2)
