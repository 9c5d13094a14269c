package stats

/** Times in ms with their counts, since the previous report. */
data class CaptureTimings(
    val scanMs: Float, val scanCount: Int, val traversalMs: Float, val traversalCount: Int,
    val drawMs: Float, val drawCount: Int, val bitmapMs: Float, val bitmapCount: Int, val skippedCount: Int
)
