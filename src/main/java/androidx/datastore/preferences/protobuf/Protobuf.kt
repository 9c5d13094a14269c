package androidx.datastore.preferences.protobuf

class h_2(val value: Int)

object i_2 {
    /** Packs capability flags into one int. */
    @JvmStatic
    fun b(a: Int, b: Int, c: Int, d: Int): Int = a or b or c or d
}

/** An immutable byte string. */
class j_2(bytes: ByteArray) {
    private val bytes = bytes.copyOf()

    fun size(): Int = bytes.size
}
