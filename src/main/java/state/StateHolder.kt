/*
 * Keeps one shared, volatile disabled flag for the whole process.
 */
package state

class StateHolder {
    @Volatile var disabled = false

    companion object {
        @JvmField val instance = StateHolder()
    }
}
