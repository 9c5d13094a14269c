/*
 * Parses an in-memory ID3v2.2 to 2.4 tag into raw frames. It skips any extended header and stops
 * at padding, at a truncated header, or at a frame that runs past the length.
 */
package id3

import format.MetadataEntries
import metadata.FramePredicate

/** Splits a whole ID3v2 tag into its frames. */
class TagDecoder(private val predicate: FramePredicate?) {
    fun decode(length: Int, data: ByteArray): MetadataEntries? {
        if (length < 10 || data[0] != 'I'.code.toByte() || data[1] != 'D'.code.toByte() || data[2] != '3'.code.toByte()) return null
        val major = data[3].toInt()
        if (major !in 2..4) return null
        // Reads n bytes big-endian with the given bits per byte; with 7 bits (syncsafe), the bytes
        // 00 00 02 01 give 2*128+1 = 257.
        fun int(at: Int, n: Int, bits: Int) = (0 until n).fold(0) { v, i -> (v shl bits) or (data[at + i].toInt() and 0xFF) }
        var pos = 10
        if (major > 2 && data[5].toInt() and 0x40 != 0) {
            // A v4 extended-header size counts itself, while a v3 size excludes its own 4-byte
            // size field, hence the extra 4.
            pos += if (major == 4) int(10, 4, 7) else int(10, 4, 8) + 4
        }
        val idLength = if (major == 2) 3 else 4
        val headerLength = if (major == 2) 6 else 10
        val frames = ArrayList<Pair<String, ByteArray>>()
        while (pos + headerLength <= length && data[pos].toInt() != 0) {
            val id = String(data, pos, idLength, Charsets.ISO_8859_1)
            val size = when (major) {
                2 -> int(pos + 3, 3, 8)
                3 -> int(pos + 4, 4, 8)
                else -> int(pos + 4, 4, 7)
            }
            pos += headerLength
            // A v3 size with the top bit set overflows to a negative value; either this or an
            // overrun ends parsing and keeps the frames read so far.
            if (size < 0 || pos + size > length) break
            frames.add(id to data.copyOfRange(pos, pos + size))
            pos += size
        }
        return MetadataEntries(frames)
    }
}
