package imaging

/** Reports which image formats can be decoded. */
interface ImageCapabilities

object RendererCapabilities {
    /** Packs capability flags into one int. */
    @JvmStatic
    fun create(formatSupport: Int, adaptiveSupport: Int, tunnelingSupport: Int, decoderSupport: Int): Int =
        formatSupport or adaptiveSupport or tunnelingSupport or decoderSupport
}
