package screenshot

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.view.View
import effects.OverlayShifter
import metrics.CaptureStats
import model.Wireframe
import model.WindowNode
import recorder.Recorder
import recorder.Screenshots
import recorder.Snapshot
import sync.CaptureLock
import wireframe.Skeleton
import wireframe.WireframeView
import java.util.concurrent.atomic.AtomicBoolean

/** A screenshot cycle: its lock, and the wireframes of its three steps. */
class ScreenshotCycle(@JvmField val lock: CaptureLock) {
    @JvmField var first: Wireframe? = null
    @JvmField var second: Wireframe? = null
    @JvmField var third: Wireframe? = null
}

/** A view waiting for its screenshot, with the window scanned from it (null when it is hidden). */
data class PendingView(val view: View, val window: WindowNode?)

class ViewMatcher(private val view: View, private val id: Int) : (PendingView) -> Boolean {
    override fun invoke(p: PendingView) = p.view === view
}

/** Draws each pending view of a shown window into a bitmap and paints the masks over it. */
class CaptureJob(private val screenshots: Screenshots, private val id: Int) : Runnable {
    override fun run() {
        val start = System.nanoTime()
        val views = screenshots.pendingViews.toList()
        screenshots.pendingViews.removeAll(views)
        val paint = Paint().apply { color = Color.BLACK }
        val shots = ArrayList<Bitmap>()
        for (p in views) {
            if (p.window == null || p.view.width == 0 || p.view.height == 0) {
                CaptureStats.skippedCount++
                continue
            }
            val bitmap = Bitmap.createBitmap(p.view.width, p.view.height, Bitmap.Config.ARGB_8888)
            val canvas = Canvas(bitmap)
            p.view.draw(canvas)
            screenshots.masks?.forEach { canvas.drawRect(it, paint) }
            shots.add(bitmap)
        }
        screenshots.shots = shots
        CaptureStats.bitmapTimeNs += (System.nanoTime() - start).toFloat()
        CaptureStats.bitmapCount += shots.size
        // The cycle ends when its third wireframe releases the lock; clearing it lets the next one start.
        val cycle = Recorder.snapshot.cycle
        cycle.lock.awaitRelease()
        cycle.first = null
        cycle.second = null
        cycle.third = null
    }
}

/** Runs the task handed over in [pendingTask] (a pair of job and prepare step), one at a time. */
class CaptureThread : Thread("capture") {
    @JvmField val lock = Any()
    @JvmField val working = AtomicBoolean()
    @JvmField var pendingTask: Pair<*, *>? = null

    override fun run() {
        while (true) {
            val task = synchronized(lock) {
                while (pendingTask == null) (lock as Object).wait()
                working.set(true)
                pendingTask!!.also { pendingTask = null }
            }
            try {
                (task.first as Runnable).run()
            } finally {
                working.set(false)
            }
        }
    }
}

/** Moves a node's bounds and skeletons by the snapshot's offset. */
class OffsetVisitor(private val snapshot: Snapshot, private val shift: OverlayShifter, private val id: Int) : (WireframeView) -> Unit {
    override fun invoke(node: WireframeView) {
        node.bounds.offset(snapshot.offset.x, snapshot.offset.y)
        node.skeletons?.forEach { shift.offset((it as Skeleton).rect) }
        node.foregroundSkeletons?.forEach { shift.offset((it as Skeleton).rect) }
    }
}
