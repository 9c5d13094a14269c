package scheduling

import com.google.android.datatransport.runtime.scheduling.jobscheduling.SchedulerConfig.Flag
import com.google.android.datatransport.runtime.time.Clock

data class ConfigValue(val delta: Long, val maxAllowedDelay: Long, val flags: Set<Flag>)

/** Scheduling values per priority, with the clock they are measured by. */
data class PriorityConfig(val clock: Clock, val values: Map<*, *>)
