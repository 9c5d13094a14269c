/*
 * UnseekableIndex implements SeekIndex with a fixed duration, and its isSeekable is always false.
 */
package seek

interface SeekIndex {
    val durationUs: Long
    val isSeekable: Boolean
}

class UnseekableIndex(override val durationUs: Long) : SeekIndex {
    override val isSeekable get() = false
}
