package codec

import android.media.MediaCodec
import android.media.MediaCodecInfo
import android.media.MediaCrypto
import android.media.MediaFormat
import android.view.Surface
import java.io.IOException

/** The platform's codecs and the features they must or may offer. */
interface CodecList {
  fun getCodecCount(): Int

  fun getCodecInfoAt(index: Int): MediaCodecInfo

  fun isFeatureSupported(feature: String, capabilities: MediaCodecInfo.CodecCapabilities): Boolean

  fun isFeatureRequired(name: String, mime: String, capabilities: MediaCodecInfo.CodecCapabilities): Boolean

  fun secureDecodersExplicit(): Boolean
}

/** What a codec is created and configured with. */
class CodecConfig(
  @JvmField val codecInfo: MediaCodecInfo,
  @JvmField val mediaFormat: MediaFormat?,
  @JvmField val surface: Surface?,
  @JvmField val crypto: MediaCrypto?,
)

interface CodecAdapter

/** Adapter that drives a started codec directly. */
class DirectCodecAdapter(@JvmField val codec: MediaCodec) : CodecAdapter

interface CodecAdapterFactory {
  @Throws(IOException::class)
  fun createAdapter(configuration: CodecConfig): CodecAdapter
}
