package geometry

import android.graphics.Rect

object RectUtils {

    /** True when [b] covers all of [a], so [a] is wholly visible inside [b]. */
    fun covers(a: Rect, b: Rect): Boolean = b.contains(a)

    fun scale(r: Rect, sx: Float, sy: Float) {
        r.set((r.left * sx).toInt(), (r.top * sy).toInt(), (r.right * sx).toInt(), (r.bottom * sy).toInt())
    }
}
