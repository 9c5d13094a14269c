package source

import seek.SeekIndex

fun interface SourceInfoListener {
    fun onInfoRefreshed(durationUs: Long, isSeekable: Boolean, isLive: Boolean)
}

/** A source read from one stream; its seek index comes once the stream is parsed. */
class ProgressiveSource(@JvmField val listener: SourceInfoListener) {
    @JvmField var seekIndex: SeekIndex? = null
    @JvmField var headers: Any? = null
    @JvmField var durationUs = 0L
    @JvmField var lengthKnown = false
    @JvmField var isLive = false
    @JvmField var dataType = 0
    @JvmField var prepared = false

    fun finishPreparation() {
        prepared = true
    }
}
