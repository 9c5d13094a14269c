package playlist

import android.net.Uri
import datasource.SourceInputStream
import java.io.IOException
import java.net.URI
import parsing.StreamParser

/** A multivariant playlist: the URIs of its variant streams. */
class MainPlaylist(@JvmField val baseUri: String, @JvmField val variants: List<Uri>) {
  companion object {
    @JvmField val EMPTY = MainPlaylist("", emptyList())
  }
}

/** A media playlist: the URIs of its segments. */
class MediaPlaylist(@JvmField val baseUri: String, @JvmField val segments: List<Uri>)

interface PlaylistParserFactory {
  fun createParser(main: MainPlaylist, previous: MediaPlaylist?): StreamParser

  fun createDefaultParser(): StreamParser
}

/** Parses an HLS playlist loaded for [main], following [previous] when it is a reload. */
class PlaylistParser(@JvmField val main: MainPlaylist, @JvmField val previous: MediaPlaylist?) : StreamParser {
  override fun parse(uri: Uri, stream: SourceInputStream): Any? {
    val lines = stream.bufferedReader().readLines().map { it.trim() }.filter { it.isNotEmpty() }
    if (lines.firstOrNull() != "#EXTM3U") throw IOException("Input does not start with the #EXTM3U header")
    val base = URI(uri.toString())
    // Lines that are not tags are URIs, relative to the playlist's own.
    val uris = lines.filter { !it.startsWith("#") }.map { Uri.parse(base.resolve(it).toString()) }
    return if (lines.any { it.startsWith("#EXT-X-STREAM-INF") }) MainPlaylist(uri.toString(), uris)
    else MediaPlaylist(uri.toString(), uris)
  }
}
