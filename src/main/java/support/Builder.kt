/*
 * Collects a delay, a maximum allowed delay and scheduler flags, which build packs into a new
 * ConfigValue in that order. Each starts at zero or empty.
 */
package support

import com.google.android.datatransport.runtime.scheduling.jobscheduling.SchedulerConfig.Flag
import scheduling.ConfigValue

class Builder(@JvmField val kind: Int) {
    @JvmField var flags: Set<Flag> = emptySet()
    @JvmField var delta = 0L
    @JvmField var maxAllowedDelay = 0L

    fun build(): Any = ConfigValue(delta, maxAllowedDelay, flags)
}
