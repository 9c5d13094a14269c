package media

/** Periods by uid, each with its offset in the window in microseconds. */
open class MediaTimeline(@JvmField val periodOffsetsUs: Map<Any?, Long> = emptyMap()) {
    open fun isEmpty() = periodOffsetsUs.isEmpty()

    open fun fillPeriod(uid: Any?, out: PeriodDetails): PeriodDetails {
        out.offsetUs = periodOffsetsUs.getValue(uid)
        return out
    }
}

class PeriodDetails {
    @JvmField var offsetUs = 0L
}

class SizeInfo
