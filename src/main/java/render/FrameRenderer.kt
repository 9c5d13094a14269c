/*
 * Copies a frame's bitmap onto the renderer's canvas, with its top-left corner at the origin and
 * no paint.
 */
package render

import android.graphics.Canvas
import wireframe.FrameData

// Draws frames onto the encoder's canvas.
class FrameRenderer(@JvmField val canvas: Canvas) {
    companion object {
        @JvmStatic
        fun render(r: FrameRenderer, data: FrameData) {
            r.canvas.drawBitmap(data.bitmap, 0f, 0f, null)
        }
    }
}
