package clocks

import android.os.SystemClock
import com.google.android.datatransport.runtime.time.Clock

/** Kind 0 reads wall time, kind 1 the time since boot, both in ms. */
data class TimeSource(val kind: Int) : Clock {
    override fun getTime(): Long = if (kind == 0) System.currentTimeMillis() else SystemClock.elapsedRealtime()
}
