package mediautil

import android.os.Build
import android.util.Log

object Logger {
    @JvmStatic
    fun error(tag: String, message: String, throwable: Throwable?) {
        Log.e(tag, message, throwable)
    }
}

object Platform {
    @JvmField
    val SDK_INT = Build.VERSION.SDK_INT
}

/** Big-endian reader over a fixed buffer. */
class ByteReader(size: Int) {
    @JvmField
    val data = ByteArray(size)
    private var position = 0

    fun setPosition(position: Int) {
        this.position = position
    }

    fun skipBytes(count: Int) {
        position += count
    }

    private fun next(): Int = data[position++].toInt() and 0xFF

    fun readUnsignedInt24(): Int = (next() shl 16) or (next() shl 8) or next()

    /** Four bytes of 7 bits each, as in ID3 tag sizes. */
    fun readSynchSafeInt(): Int = (next() shl 21) or (next() shl 14) or (next() shl 7) or next()
}
