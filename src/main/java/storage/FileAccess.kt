/*
 * Declares whole-file byte reads and writes that may throw IOException.
 */
package storage

import java.io.File
import java.io.IOException

interface FileAccess {
    @Throws(IOException::class)
    fun writeFile(file: File, bytes: ByteArray)

    @Throws(IOException::class)
    fun readFile(file: File): ByteArray
}
