/*
 * Recording helpers: a colour wrapper, density scaling, an interface for drawing surfaces, a
 * count-based wait gate, and a runner that blocks until work finishes on the main thread.
 */
package recording

import android.graphics.Bitmap
import android.os.Handler
import android.os.Looper
import android.view.SurfaceView
import java.util.concurrent.CountDownLatch
import kotlin.math.roundToInt
import util.Screen

data class ColorValue(val argb: Int)

object Dimensions {
    /**
     * Rounds to the nearest pixel; for example, 1.3 at density 2 gives 2.6, which becomes 3.
     */
    @JvmStatic
    fun roundToPx(value: Float): Int = (value * Screen.density).roundToInt()
}

interface ViewCapturer {
    fun drawSurface(view: SurfaceView, bitmap: Bitmap)
}

/** A count guarded by [monitor]: waiters block while it is above zero. */
class Lock(@JvmField var count: Int) {
    @JvmField
    val monitor = Object()

    fun setState(state: Int) {
        synchronized(monitor) {
            count = state
            // Only a drop to zero wakes the waiters, and each waiter rechecks count in its loop.
            if (state == 0) monitor.notifyAll()
        }
    }

    fun await() {
        synchronized(monitor) {
            while (count > 0) monitor.wait()
        }
    }
}

object MainThread {
    /** Runs [task] on the main thread and returns when it is done. */
    @JvmStatic
    fun run(task: Runnable) {
        // When already on the main thread, the task runs directly, because posting it and then
        // waiting would deadlock.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            task.run()
            return
        }
        val done = CountDownLatch(1)
        Handler(Looper.getMainLooper()).post {
            try {
                task.run()
            } finally {
                done.countDown()
            }
        }
        done.await()
    }
}
