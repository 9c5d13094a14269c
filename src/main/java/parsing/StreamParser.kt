package parsing

import android.net.Uri
import datasource.SourceInputStream
import java.io.IOException

/** Turns the stream loaded from a URI into a value. */
interface StreamParser {
  @Throws(IOException::class)
  fun parse(uri: Uri, stream: SourceInputStream): Any?
}
