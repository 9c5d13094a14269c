package analytics

import android.os.SystemClock

/** When an event happened (elapsed realtime, ms). */
data class EventStamp(@JvmField val realtimeMs: Long)

data class TextEvent(@JvmField val stamp: EventStamp, @JvmField val text: String, @JvmField val kind: Int)

data class ErrorEvent(@JvmField val stamp: EventStamp, @JvmField val error: Exception, @JvmField val kind: Int)

/** Stamps player events and sends them, with their id, to its listeners. */
class EventCollector {
    @JvmField val listeners = mutableListOf<(EventStamp, Int, Any?) -> Unit>()

    fun newEventStamp() = EventStamp(SystemClock.elapsedRealtime())

    fun dispatch(stamp: EventStamp, id: Int, event: Any?) = listeners.forEach { it(stamp, id, event) }
}
