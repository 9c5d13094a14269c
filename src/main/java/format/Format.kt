package format

/** Decoded metadata frames: frame id to its raw body. */
class MetadataEntries(@JvmField val entries: List<Pair<String, ByteArray>>)

class TrackFormat(@JvmField val sampleMimeType: String?)

object MimeTypeUtil {
    @JvmStatic
    fun isImage(mimeType: String): Boolean = mimeType.startsWith("image/")
}
