package player

import media.MediaTimeline
import media.PeriodDetails
import media.SizeInfo
import render.RenderListener

/** The player state that deferred updates act on. */
open class PlayerCore(@JvmField var snapshot: PlaybackSnapshot, @JvmField val sourceEntries: List<SourceEntry>) {
    @JvmField var pendingAcks = 0
    @JvmField var discontinuityReason = 0
    @JvmField var hasPendingDiscontinuity = false
    @JvmField var maskingIndex = -1
    @JvmField var maskingPositionMs = 0L
    @JvmField val period = PeriodDetails()
    @JvmField var eventCollector: Any? = null
    @JvmField var sizeInfo: SizeInfo? = null
    @JvmField val listeners = ListenerSet()

    /** Makes [snapshot] current; a discontinuity goes to the listeners as event 11 (reason, position). */
    open fun applySnapshot(snapshot: PlaybackSnapshot, timelineReason: Int, discontinuity: Boolean, reason: Int, discontinuityUs: Long, oldMaskingIndex: Int) {
        this.snapshot = snapshot
        if (discontinuity) listeners.sendEvent(11, ListenerEvent(reason, discontinuityUs))
    }
}

/** A period: an ad group index other than -1 marks an ad. */
data class PeriodKey(@JvmField val uid: Any?, @JvmField val adGroupIndex: Int = -1) {
    fun isAd() = adGroupIndex != -1
}

class PlaybackSnapshot(@JvmField val timeline: MediaTimeline, @JvmField val periodKey: PeriodKey, @JvmField val requestedPositionUs: Long, @JvmField val positionUs: Long)

class SnapshotUpdate(@JvmField val snapshot: PlaybackSnapshot, @JvmField val acks: Int, @JvmField val hasDiscontinuity: Boolean, @JvmField val reason: Int)

/** The timelines of several sources; a period belongs to the child holding its uid. */
class CompositeTimeline(@JvmField vararg val timelines: MediaTimeline) : MediaTimeline() {
    override fun isEmpty() = timelines.all { it.isEmpty() }

    override fun fillPeriod(uid: Any?, out: PeriodDetails) = timelines.first { uid in it.periodOffsetsUs }.fillPeriod(uid, out)
}

class SourceEntry(@JvmField var timeline: MediaTimeline)

class PlaybackFailure(message: String) : Exception(message)

class QueuedMessage(@JvmField val target: (Int, Any?) -> Unit, @JvmField val type: Int, @JvmField val payload: Any?) {
    @JvmField var processed = false
}

object PlayerInternal {
    @JvmField var sharedState = 0

    /** Hands the message to its target; it counts as processed even if the target fails. */
    @JvmStatic
    @Throws(PlaybackFailure::class)
    fun deliver(message: QueuedMessage) {
        try {
            message.target(message.type, message.payload)
        } finally {
            message.processed = true
        }
    }
}

class PlayerCallbacks(@JvmField val player: PlayerCore) : RenderListener

data class ListenerEvent(@JvmField val kind: Int, @JvmField val value: Any?)

/** Sends each event, with its flag, to every listener. */
class ListenerSet {
    @JvmField val listeners = mutableListOf<(Int, ListenerEvent) -> Unit>()

    fun sendEvent(flag: Int, event: ListenerEvent) = listeners.forEach { it(flag, event) }
}
