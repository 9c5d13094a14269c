package time

interface Clock {
    fun getTime(): Long
}
