package sync

/** A non-counting lock held while a screenshot is captured; a release while free does nothing. */
class CaptureLock {
    @Volatile
    var isLocked = false
        private set

    @Synchronized
    fun acquireLock() {
        isLocked = true
    }

    @Synchronized
    fun awaitRelease() {
        while (isLocked) (this as Object).wait()
    }

    @Synchronized
    fun releaseLock() {
        isLocked = false
        (this as Object).notifyAll()
    }
}
