/*
 * Wraps a no-argument block as a callable whose mode picks between checking a preferences file and
 * running the block with its failures reported. In mode 0 the block's own exceptions and the
 * extension check's IllegalStateException reach the caller. The other modes hand caught failures
 * to ErrorReporter and return Unit.
 */
package datastore

import errors.ErrorEvent
import java.io.File
import util.ErrorReporter

/**
 * Mode 0 checks that the file produced by [block] is a preferences file and returns it.
 * The other modes run [block] and report what it throws instead of letting it propagate.
 */
class PreferencesFileCheck(
    @JvmField val block: () -> Any?,
    @JvmField val mode: Int,
) : () -> Any {

    override fun invoke(): Any {
        when (mode) {
            0 -> {
                // The cast throws ClassCastException when the block returns anything but a File,
                // and this mode does not catch it.
                val file = block() as File
                val expectedExtension = "preferences_pb"
                // File.extension is the text after the last dot, compared case-sensitively, so
                // prefs.preferences_pb passes while prefs.pb or a name without a dot fails.
                if (file.extension != expectedExtension) {
                    throw IllegalStateException(
                        "File extension for file: $file does not match required extension for Preferences" +
                            " file: $expectedExtension",
                    )
                }

                return file
            }
            1 -> {
                try {
                    block()
                } catch (e: Throwable) {
                    // The thread name is read inside the catch, so the report names the thread
                    // that ran the block.
                    val wrapped = Exception("Exception catch in '${Thread.currentThread().name}' thread", e)
                    ErrorReporter.report(ErrorEvent(4, wrapped))
                }
                return Unit
            }
            2 -> {
                // Unlike modes 1 and the else branch, this mode catches only Exception, so an
                // Error thrown by the block still propagates.
                try {
                    block()
                } catch (e: Exception) {
                    val wrapped = Exception("Exception catch in '${Thread.currentThread().name}' thread", e)
                    ErrorReporter.report(ErrorEvent(5, wrapped))
                }
                return Unit
            }
            else -> {
                try {
                    block()
                } catch (e: Throwable) {
                    val wrapped = Exception("Exception catch in '${Thread.currentThread().name}' thread", e)
                    ErrorReporter.report(ErrorEvent(6, wrapped))
                }
                return Unit
            }
        }
    }
}
