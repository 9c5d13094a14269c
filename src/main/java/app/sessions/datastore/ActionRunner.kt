/*
 * Packs six small actions into one no-argument function object, picked by index and fed two
 * untyped operands fixed at construction. Index 0 builds a preferences file path, 1 passes an
 * outcome to a callback, 2 to 4 build log text, and any other index renders a frame. Each branch
 * casts its operands to fixed types, so a mismatched pair throws ClassCastException when invoked.
 */
package app.sessions.datastore

import android.content.Context
import android.media.MediaCodec
import callbacks.Callback
import java.io.File
import kotlin.jvm.internal.Ref
import render.FrameRenderer
import results.Outcome
import wireframe.FrameData
import work.WorkItem

class ActionRunner(
    private val first: Any?,
    private val second: Any?,
    private val index: Int
) : () -> Any? {
    override fun invoke(): Any? {
        return when (index) {
            0 -> {
                val context = first as Context
                val name = (second as DataStoreDelegate).name
                // For a delegate named session this gives
                // filesDir/datastore/session.preferences_pb under the application context's files
                // directory.
                val filename = "$name.preferences_pb"
                File(context.applicationContext.filesDir, "datastore/" + filename)
            }
            1 -> {
                (((first as WorkItem).callback as Callback).onResult(second as Outcome))
                Unit
            }
            2 -> {
                "startEncoding rendering frame: ${(first as Ref.IntRef).element}, presentationTimeUs ${(second as MediaCodec.BufferInfo).presentationTimeUs}"
            }
            3 -> {
                val file = first as File
                val e = second as Exception
                "readBytes(): file = ${file.name} - failed with Exception: ${e.message}"
            }
            4 -> {
                val file = first as File
                val bytes = second as ByteArray
                "writeBytes(): file = ${file.name}, bytes = ${bytes.size}"
            }
            else -> {
                // Only OutOfMemoryError is caught, so the call still returns Unit after it; other
                // throwables propagate.
                try {
                    val self = first as FrameRenderer
                    val data = second as FrameData
                    FrameRenderer.render(self, data)
                } catch (e: OutOfMemoryError) {
                    // Out of memory: the frame is skipped
                }
                Unit
            }
        }
    }
}
