package drawing

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Picture
import android.view.View
import java.util.ArrayDeque
import recording.Lock
import wireframe.DrawContext
import wireframe.WireframeView

interface ViewDrawer {
    fun drawView(view: View, context: DrawContext, node: WireframeView, bitmap: Bitmap)
}

/** Reuses canvases between captures. */
object CanvasPool {
    private val free = ArrayDeque<Canvas>()

    @JvmStatic
    fun obtain(): Canvas = synchronized(free) { free.poll() } ?: Canvas()

    @JvmStatic
    fun release(canvas: Canvas) {
        canvas.setBitmap(null)
        synchronized(free) { free.push(canvas) }
    }
}

/**
 * Draws a view through a recorded picture, which the platform may render with hardware, onto
 * [canvas]. [lock] is closed until the drawing is done.
 */
class ComposeDrawCallback(context: DrawContext, private val lock: Lock, private val canvas: Canvas, drawer: ViewDrawer) {
    init {
        lock.setState(1)
    }

    fun draw(view: View) {
        try {
            val picture = Picture()
            view.draw(picture.beginRecording(view.width, view.height))
            picture.endRecording()
            canvas.drawBitmap(Bitmap.createBitmap(picture), 0f, 0f, null)
        } finally {
            lock.setState(0)
        }
    }
}
