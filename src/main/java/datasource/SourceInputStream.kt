package datasource

import java.io.InputStream

/** The bytes of a loaded source, read as a stream. */
class SourceInputStream(private val source: InputStream) : InputStream() {
  override fun read(): Int = source.read()

  override fun read(buffer: ByteArray, offset: Int, length: Int): Int = source.read(buffer, offset, length)

  override fun close() = source.close()
}
