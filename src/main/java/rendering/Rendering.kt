package rendering

import android.animation.LayoutTransition
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.view.View
import android.view.ViewGroup
import model.SkeletonEffect
import wireframe.Skeleton

class CanvasDefaults

/** Listener marker: one is added per LayoutTransition so transitions are known to the capture. */
class OnAnimationStartListener : LayoutTransition.TransitionListener {
    override fun startTransition(transition: LayoutTransition, container: ViewGroup, view: View, type: Int) {}
    override fun endTransition(transition: LayoutTransition, container: ViewGroup, view: View, type: Int) {}
}

object DrawableSkeletons {

    /** A colour drawable becomes a fill skeleton over a copy of its bounds; other drawables give null. */
    fun mapToSkeleton(d: Drawable, effect: SkeletonEffect?): Skeleton? =
        if (d is ColorDrawable) Skeleton(d.copyBounds(), mapOf("fill" to d.color), effect) else null

    fun isTransparent(d: Drawable): Boolean = d.alpha == 0
}

/** Records each drawn rectangle, mapped through the current matrix, as a Skeleton instead of drawing it. */
open class SkeletonCanvas : Canvas() {
    private val items = ArrayList<Any?>()

    open fun recordedItems(): MutableList<Any?> = items

    private fun record(l: Float, t: Float, r: Float, b: Float, paint: Paint) {
        val rect = RectF(l, t, r, b)
        @Suppress("DEPRECATION")
        matrix.mapRect(rect)
        val out = Rect()
        rect.round(out)
        recordedItems().add(Skeleton(out, mapOf("fill" to paint.color)))
    }

    override fun drawRect(left: Float, top: Float, right: Float, bottom: Float, paint: Paint) =
        record(left, top, right, bottom, paint)

    override fun drawRect(r: Rect, paint: Paint) =
        record(r.left.toFloat(), r.top.toFloat(), r.right.toFloat(), r.bottom.toFloat(), paint)

    override fun drawRect(rect: RectF, paint: Paint) = record(rect.left, rect.top, rect.right, rect.bottom, paint)
}
