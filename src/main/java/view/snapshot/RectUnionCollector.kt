/*
 * Grows a shared Rect in place to cover skeleton rectangles: mode 0 takes every skeleton, any
 * other mode only skeletons with a visible enough color.
 */
package view.snapshot

import android.graphics.Color
import android.graphics.Rect
import wireframe.Skeleton

class RectUnionCollector(private val mode: Int, private val bounds: Rect) : (Any?) -> Unit {

    override fun invoke(p1: Any?) {
        when (mode) {
            0 -> {
                val element = p1 as Skeleton
                bounds.union(element.rect)
            }
            else -> {
                val element = p1 as Skeleton
                // Alpha runs 0 to 255, so a skeleton with no colors, or whose colors all have
                // alpha 21 or less, leaves bounds unchanged.
                if (element.colors.values.any { Color.alpha(it) > 21 }) {
                    bounds.union(element.rect)
                }
            }
        }
    }
}
