package tasks

import android.graphics.Canvas
import android.view.View
import kotlin.jvm.internal.Ref

/**
 * Draws [view] on [canvas]. Software drawing refuses hardware bitmaps, as Compose content may
 * hold; then [fallback] is set so the caller draws again through the Compose path.
 */
class DrawTask(private val fallback: Ref.BooleanRef, private val view: View, private val canvas: Canvas, mode: Int) : Runnable {
    override fun run() {
        try {
            view.draw(canvas)
        } catch (e: IllegalArgumentException) {
            fallback.element = true
        }
    }
}
