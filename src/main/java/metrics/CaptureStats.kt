package metrics

import model.WindowNode

/** Capture counters since the last submit. */
object CaptureStats {
    @JvmField var scanTimeNs = 0L
    @JvmField var scanCount = 0
    @JvmField var traversalTimeNs = 0L
    @JvmField var traversalCount = 0
    @JvmField var drawTimeNs = 0L
    @JvmField var drawCount = 0
    @JvmField var bitmapTimeNs = 0f
    @JvmField var bitmapCount = 0
    @JvmField var skippedCount = 0

    /** The window (second item) of each (view, window) pair, in order. */
    @JvmStatic
    fun valuesOf(pairs: List<*>): ArrayList<WindowNode> = pairs.mapTo(ArrayList()) { (it as Pair<*, *>).second as WindowNode }
}
