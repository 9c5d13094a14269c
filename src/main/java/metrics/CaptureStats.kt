package metrics

import capture.ViewCaptureState
import model.WindowNode

/** Capture counters since the last submit. */
object CaptureStats {
    @JvmField var scanTimeNs = 0L
    @JvmField var scanCount = 0
    @JvmField var traversalTimeNs = 0L
    @JvmField var traversalCount = 0
    /** The draw time and drawn views that ViewSkeletonizer records in ViewCaptureState. */
    var drawTimeNs: Long
        get() = ViewCaptureState.drawTimeNanos.toLong()
        set(value) { ViewCaptureState.drawTimeNanos = value.toFloat() }
    var drawCount: Int
        get() = ViewCaptureState.totalViewCaptureCount
        set(value) { ViewCaptureState.totalViewCaptureCount = value }
    @JvmField var bitmapTimeNs = 0f
    @JvmField var bitmapCount = 0
    @JvmField var skippedCount = 0

    /** The window (second item) of each (view, window) pair, in order. */
    @JvmStatic
    fun valuesOf(pairs: List<*>): ArrayList<WindowNode> = pairs.mapTo(ArrayList()) { (it as Pair<*, *>).second as WindowNode }
}
