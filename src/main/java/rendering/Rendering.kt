/*
 * SkeletonCanvas stands in for a real canvas. Each of its draw overrides reaches the private
 * record step, either directly or through drawRect or drawText, and that step stores a fill
 * Skeleton coloured by the paint in the list from recordedItems. A subclass can override
 * recordedItems to redirect that list. DrawableSkeletons applies the same fill model to colour
 * drawables, and the transition listener's methods are empty.
 */
package rendering

import android.animation.LayoutTransition
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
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

    /**
     * A colour drawable or a solid-colour gradient drawable becomes a fill skeleton over a copy of
     * its bounds; other drawables give null.
     */
    fun mapToSkeleton(d: Drawable, effect: SkeletonEffect?): Skeleton? =
        when (d) {
            is ColorDrawable -> d.color
            is GradientDrawable -> d.color?.defaultColor
            else -> null
        }?.let { Skeleton(d.copyBounds(), mapOf("fill" to it), effect) }

    /**
     * Only alpha is checked, so a zero-alpha drawable counts as transparent even when its colour
     * is opaque.
     */
    fun isTransparent(d: Drawable): Boolean = d.alpha == 0
}

/**
 * Records each drawn shape, path, bitmap or text by its bounds, mapped through the current matrix, as
 * a Skeleton instead of drawing it.
 */
open class SkeletonCanvas : Canvas() {
    /**
     * Filled by record through recordedItems rather than directly, so an override of recordedItems
     * changes where skeletons go.
     */
    private val items = ArrayList<Any?>()

    open fun recordedItems(): MutableList<Any?> = items

    private fun record(l: Float, t: Float, r: Float, b: Float, paint: Paint?) {
        val rect = RectF(l, t, r, b)
        // Maps the rect by the current transform; for example, after translate(10, 20) a rect at
        // 0,0 lands at 10,20.
        @Suppress("DEPRECATION")
        matrix.mapRect(rect)
        val out = Rect()
        // Rounds each edge to the nearest int; for example, a left edge of 1.5 becomes 2.
        rect.round(out)
        // A null paint, which drawBitmap may pass, records as black.
        recordedItems().add(Skeleton(out, mapOf("fill" to (paint?.color ?: Color.BLACK))))
    }

    override fun drawRect(left: Float, top: Float, right: Float, bottom: Float, paint: Paint) =
        record(left, top, right, bottom, paint)

    override fun drawRect(r: Rect, paint: Paint) =
        record(r.left.toFloat(), r.top.toFloat(), r.right.toFloat(), r.bottom.toFloat(), paint)

    override fun drawRect(rect: RectF, paint: Paint) = record(rect.left, rect.top, rect.right, rect.bottom, paint)

    /**
     * Corner radii are dropped, so a rounded rect records as its full bounds.
     */
    override fun drawRoundRect(rect: RectF, rx: Float, ry: Float, paint: Paint) = drawRect(rect, paint)

    override fun drawRoundRect(
        left: Float, top: Float, right: Float, bottom: Float, rx: Float, ry: Float, paint: Paint
    ) = record(left, top, right, bottom, paint)

    override fun drawOval(oval: RectF, paint: Paint) = drawRect(oval, paint)

    override fun drawOval(left: Float, top: Float, right: Float, bottom: Float, paint: Paint) =
        record(left, top, right, bottom, paint)

    /**
     * For example, centre (50, 50) with radius 10 records the box from 40,40 to 60,60.
     */
    override fun drawCircle(cx: Float, cy: Float, radius: Float, paint: Paint) =
        record(cx - radius, cy - radius, cx + radius, cy + radius, paint)

    override fun drawPath(path: Path, paint: Paint) {
        val bounds = RectF()
        // The path records as its bounding box, so a triangle covers the whole box.
        path.computeBounds(bounds, true)
        drawRect(bounds, paint)
    }

    override fun drawBitmap(bitmap: Bitmap, left: Float, top: Float, paint: Paint?) =
        record(left, top, left + bitmap.width, top + bitmap.height, paint)

    /**
     * Only dst decides the recorded area; src cropping has no effect on it.
     */
    override fun drawBitmap(bitmap: Bitmap, src: Rect?, dst: Rect, paint: Paint?) =
        record(dst.left.toFloat(), dst.top.toFloat(), dst.right.toFloat(), dst.bottom.toFloat(), paint)

    override fun drawBitmap(bitmap: Bitmap, src: Rect?, dst: RectF, paint: Paint?) =
        record(dst.left, dst.top, dst.right, dst.bottom, paint)

    override fun drawText(text: String, x: Float, y: Float, paint: Paint) =
        drawText(text, 0, text.length, x, y, paint)

    /**
     * Turns the count into an end index; for example, index 2 with count 3 becomes 2 to 5.
     */
    override fun drawText(text: CharArray, index: Int, count: Int, x: Float, y: Float, paint: Paint) =
        drawText(String(text), index, index + count, x, y, paint)

    override fun drawText(text: CharSequence, start: Int, end: Int, x: Float, y: Float, paint: Paint) =
        drawText(text.toString(), start, end, x, y, paint)

    override fun drawText(text: String, start: Int, end: Int, x: Float, y: Float, paint: Paint) {
        val bounds = Rect()
        // Text bounds are measured from the baseline origin, so top is usually negative; for
        // example, y=100 with top=-12 records from 88.
        paint.getTextBounds(text, start, end, bounds)
        record(x + bounds.left, y + bounds.top, x + bounds.right, y + bounds.bottom, paint)
    }
}
