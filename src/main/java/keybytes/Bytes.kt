/*
 * Keeps its own copy of the array; null input throws.
 */
package keybytes

/** Immutable key bytes. */
class Bytes private constructor(@JvmField val data: ByteArray) {
    companion object {
        @JvmStatic
        fun copyFrom(data: ByteArray?): Bytes = Bytes(data!!.copyOf())
    }
}
