/*
 * Holds the shared recording state in one singleton: the mode, the current window snapshot, the
 * screenshot hand-off, the capture status, and the wireframe sink with its listeners. Screenshot
 * fields that cross threads are volatile or copy-on-write lists. Building a Worker starts a daemon
 * CaptureThread, so the first access to Recorder starts that thread.
 */
package recorder

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Point
import android.graphics.Rect
import android.view.View
import model.WindowNode
import model.Wireframe
import screenshot.CaptureThread
import screenshot.PendingView
import screenshot.ScreenshotCycle
import stats.CaptureTimings
import sync.CaptureLock
import java.util.Collections
import java.util.IdentityHashMap
import java.util.concurrent.CopyOnWriteArrayList

enum class RecordingMode { NONE, WIREFRAME, WIREFRAME_SCREENSHOT }

fun interface WireframeSink { fun submit(wf: Wireframe, partOfCapture: Boolean) }

fun interface WireframeListener { fun onNewWireframe(wf: Wireframe, timings: CaptureTimings) }

/** Gives the screen areas to hide in screenshots. */
fun interface MaskProvider { fun onScreenMasksRequested(): List<Rect>? }

/** The windows captured since the last submit; the first entry is the top window. */
class Snapshot {
    @JvmField val windows = LinkedHashMap<View, WindowNode>()
    @JvmField var referenceWindow: WindowNode? = null
    @JvmField val offset = Point()
    /**
     * Membership is by identity, so two WindowNode data objects with equal contents stay separate
     * entries.
     */
    @JvmField val offsetApplied: MutableSet<WindowNode> = Collections.newSetFromMap(IdentityHashMap())
    @JvmField var changed = false
    @JvmField var timestamp = 0L
    @JvmField var rotation = 0
    @JvmField val cycle = ScreenshotCycle(CaptureLock())
}

class Worker {
    /**
     * isDaemon is set before start, as Thread requires, so this thread does not keep the process
     * alive.
     */
    @JvmField var thread = CaptureThread().apply { isDaemon = true; start() }
}

class Screenshots {
    @JvmField val pendingViews = CopyOnWriteArrayList<PendingView>()
    @Volatile @JvmField var masks: List<Rect>? = null
    @Volatile @JvmField var frame: Wireframe? = null
    @Volatile @JvmField var shots: List<Bitmap> = emptyList()
    @JvmField val worker = Worker()
}

class Status {
    @Volatile @JvmField var capturing = false
}

object Recorder {
    @Volatile @JvmField var mode = RecordingMode.NONE
    @JvmField var context: Context? = null
    @JvmField val snapshot = Snapshot()
    @JvmField val screenshots = Screenshots()
    @JvmField val status = Status()
    /**
     * Defaults to a no-op, so a wireframe submitted before a sink is set is dropped.
     */
    @JvmField var sink = WireframeSink { _, _ -> }
    @JvmField val listeners = CopyOnWriteArrayList<WireframeListener>()
    @JvmField var maskProvider: MaskProvider? = null
}
