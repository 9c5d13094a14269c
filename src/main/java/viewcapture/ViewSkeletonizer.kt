/*
 * Builds one WireframeView per captured view. Views whose class is exactly View take skeletons
 * from their background and drawable, scaled and offset into snapshot coordinates. Every other
 * class is drawn onto a shared recording canvas whose recorded items become skeletons. Both paths
 * drop skeletons outside the snapshot and clip rectangles or cut them down to those rectangles.
 * The companion holds state shared by all calls: the recording canvas, a scratch Rect and the
 * optional sensitivity checker. Concurrent captures would therefore mix their recorded items.
 */
package viewcapture

import android.graphics.Rect
import android.view.View
import android.view.ViewGroup
import capture.ViewCaptureState
import com.nakedwines.nakedwinesusa.R
import utils.ViewUtils
import geometry.RectUtils
import helpers.SkeletonUtils
import ids.ViewIds
import model.SensitivityChecker
import wireframe.Skeleton
import model.SkeletonEffect
import wireframe.WireframeViewType
import wireframe.WireframeView
import rendering.CanvasDefaults
import rendering.DrawableSkeletons
import rendering.OnAnimationStartListener
import rendering.SkeletonCanvas
import util.Screen
import view.snapshot.FragmentTypeResolver
import view.snapshot.ViewExtractor

/**
 * Turns a view into a wireframe view with skeletons taken from its background and drawable,
 * or from what it draws on a recording canvas.
 */
open class ViewSkeletonizer {

    /**
     * Background and drawn skeletons end up in the skeletons argument of the result, and drawable
     * skeletons in the foreground argument; an empty list becomes null.
     */
    open fun buildSkeleton(
        view: android.view.View,
        snapshotRect: android.graphics.Rect,
        clipRect: android.graphics.Rect,
        snapshotRootXScale: kotlin.Float,
        snapshotRootYScale: kotlin.Float,
        viewExtractor: ViewExtractor,
        fragmentTypeResolver: FragmentTypeResolver
    ): WireframeView {
        val drawnSkeletons = ArrayList<Skeleton>(8)
        val drawableSkeletons = ArrayList<Skeleton>(2)

        // Any other mode a subclass returns yields a view with neither skeleton list.
        when (classifyView(view)) {
            SkeletonMode.BASIC_DRAWABLES -> {
                // The background goes into drawnSkeletons and the drawable into drawableSkeletons,
                // which later become the foreground skeletons.
                addShadowSkeletons(view, drawnSkeletons)
                addDrawableSkeletons(view, drawableSkeletons)

                var left = snapshotRect.left
                var top = snapshotRect.top
                // The view's own scale multiplies the root's: a view scaleX of 0.5 under a root
                // scale of 2 gives 1.0.
                var snapshotScaleX = view.scaleX * snapshotRootXScale
                var snapshotScaleY = view.scaleY * snapshotRootYScale
                (0 until drawnSkeletons.size).forEach {
                    transformSkeleton(drawnSkeletons[it], left, top, snapshotScaleX, snapshotScaleY)
                }

                left = snapshotRect.left
                top = snapshotRect.top
                snapshotScaleX = view.scaleX * snapshotRootXScale
                snapshotScaleY = view.scaleY * snapshotRootYScale
                (0 until drawableSkeletons.size).forEach {
                    transformSkeleton(drawableSkeletons[it], left, top, snapshotScaleX, snapshotScaleY)
                }

                // Clipping runs after the transform because snapshotRect and clipRect are in
                // snapshot coordinates.
                clipSkeletons(drawnSkeletons, snapshotRect, clipRect)
                clipSkeletons(drawableSkeletons, snapshotRect, clipRect)
            }
            // Only drawnSkeletons is filled here, so foregroundSkeletons stays null for drawn
            // views.
            SkeletonMode.DRAW -> {
                collectDrawnSkeletons(
                    sharedCanvas,
                    view,
                    snapshotRect,
                    clipRect,
                    snapshotRootXScale,
                    snapshotRootYScale,
                    drawnSkeletons
                )
            }
            else -> { }
        }

        (view.parent as? ViewGroup)?.apply {
            // The parent's transition is searched for an existing OnAnimationStartListener first,
            // so repeated captures add at most one listener.
            layoutTransition?.apply {
                var needAnimation = true
                if (transitionListeners != null) {
                    for (i in transitionListeners.indices) {
                        if (transitionListeners[i] is OnAnimationStartListener) {
                            needAnimation = false
                            break
                        }
                    }
                }

                if (needAnimation) {
                    val animationListener = OnAnimationStartListener()
                    addTransitionListener(animationListener)
                }
            }
        }

        val id = ViewIds.idOf(view)
        val name = view.javaClass.simpleName
        val semantics = handleSemantics(view)
        val description = view.javaClass.name
        val hasFocus = view.hasFocus()
        val scrollOffset = getScrollOffset(view)
        val alpha = view.alpha
        val skeletons = drawnSkeletons.takeIf { it.isNotEmpty() }
        val foregroundSkeletons = drawableSkeletons.takeIf { it.isNotEmpty() }
        val label = ViewUtils.viewLabel(view)
        val transparent = isTransparent(view)
        // Views count as not sensitive while no checker is set.
        val sensitive = sensitivityChecker?.isViewSensitive(view) ?: false

        return WireframeView(
            id,
            name,
            snapshotRect,
            semantics,
            description,
            hasFocus,
            scrollOffset,
            alpha,
            skeletons,
            foregroundSkeletons,
            null,
            label,
            transparent,
            sensitive,
            null
        )
    }

    /**
     * Compares the exact runtime class, so any subclass of View, even one adding nothing, takes
     * the DRAW path.
     */
    open fun classifyView(view: android.view.View): SkeletonMode {
        return when (view::class) {
            View::class -> SkeletonMode.BASIC_DRAWABLES
            else -> SkeletonMode.DRAW
        }
    }

    open fun addDrawableSkeletons(view: android.view.View, skeletons: ArrayList<Skeleton>) {
        ViewUtils.addIfNotNull(
            ViewCaptureState.getDrawable(view)?.let { DrawableSkeletons.mapToSkeleton(it, null) },
            skeletons
        )
    }

    open val viewClass: Class<*> get() = android.view.View::class.java

    /**
     * A list at its top that can still scroll down gets Point(0, 0); a view that is not a scroll
     * container and cannot scroll either way gets null.
     */
    open fun getScrollOffset(view: android.view.View): android.graphics.Point? {
        val canScrollY = view.canScrollVertically(1) || view.canScrollVertically(-1)
        val canScrollX = view.canScrollHorizontally(1) || view.canScrollHorizontally(-1)

        return when {
            view.isScrollContainer || canScrollY || canScrollX -> android.graphics.Point(
                view.scrollX, view.scrollY
            )
            else -> null
        }
    }

    open fun addShadowSkeletons(view: View, skeletons: ArrayList<Skeleton>) {
        // elevationThreshold is 5 times the screen density, so at density 2 a view needs at least
        // 10 px of elevation to get the effect.
        val effect = if (view.elevation >= elevationThreshold) SkeletonEffect(2) else null
        ViewUtils.addIfNotNull(
            view.background?.let { DrawableSkeletons.mapToSkeleton(it, effect) },
            skeletons
        )
    }

    open fun handleSemantics(v: android.view.View): WireframeViewType? = when {
        v.isClickable -> WireframeViewType.BUTTON
        else -> null
    }

    /**
     * A missing background or drawable counts as transparent; both must be transparent for the
     * result to be true.
     */
    open fun isTransparent(v: android.view.View): kotlin.Boolean =
        (v.background?.let { DrawableSkeletons.isTransparent(it) } ?: true) &&
            (ViewCaptureState.getDrawable(v)?.let { DrawableSkeletons.isTransparent(it) } ?: true)

    companion object {
        @JvmField
        var sensitivityChecker: SensitivityChecker? = null

        // Companion initializers run in textual order, so this runs before sharedCanvas is
        // constructed.
        init {
            CanvasDefaults()
        }

        @JvmField
        val sharedCanvas = SkeletonCanvas()

        // Scratch rectangle, reused by every collectDrawnSkeletons call.
        @JvmField
        val tmpRect = android.graphics.Rect()

        @JvmField
        val elevationThreshold = Screen.density * 5.0f

        // Iterates from the end so removeAt does not shift entries not yet visited.
        @JvmStatic
        fun clipSkeletons(
            skeletons: ArrayList<Skeleton>,
            snapshotRect: android.graphics.Rect,
            clipRect: android.graphics.Rect
        ) {
            var skeleton: Skeleton
            (skeletons.size - 1 downTo 0).forEach {
                skeleton = skeletons[it]
                when {
                    // Rect.intersect trims skeleton.rect in place when it returns true:
                    // (0,0,100,100) against a snapshot of (50,50,200,200) becomes (50,50,100,100).
                    skeleton.rect.intersect(snapshotRect) -> {
                        when {
                            SkeletonUtils.canClip(skeleton) -> {
                                if (!skeleton.rect.intersect(clipRect)) skeletons.removeAt(it)
                            }
                            android.graphics.Rect.intersects(skeleton.rect, clipRect) -> {
                                if (!RectUtils.covers(skeleton.rect, clipRect)) {
                                    // The copy gets a new Rect so the skeleton never shares the
                                    // caller's clipRect instance.
                                    skeletons[it] = skeleton.copy(rect = android.graphics.Rect(clipRect))
                                }
                            }
                            else -> { skeletons.removeAt(it) }
                        }
                    }
                    else -> skeletons.removeAt(it)
                }
            }
        }

        /**
         * Draws [v] on [sharedCanvas] and collects the recorded skeletons that reach into
         * [clipRect]; the drawing time and the number of recorded items go to ViewCaptureState.
         */
        @JvmStatic
        fun collectDrawnSkeletons(
            sharedCanvas: SkeletonCanvas,
            v: android.view.View,
            snapshotRect: android.graphics.Rect,
            clipRect: android.graphics.Rect,
            snapshotRootXScale: Float,
            snapshotRootYScale: Float,
            collector: MutableList<Skeleton>
        ) {
            // Skips views awaiting layout, and views whose snapshot lies wholly outside the clip.
            if (v.isLayoutRequested || !android.graphics.Rect.intersects(snapshotRect, clipRect)) return

            // Once reading mPrivateFlags has failed, every later view is treated as drawn without
            // another attempt. The tag caches only a true result, so a view not yet drawn is read
            // again next time.
            val isLegacyPrivateFlagDrawn: Boolean = if (ViewCaptureState.privateFlagsUnavailable) {
                true
            } else {
                val isDrawnTag = v.getTag(R.id.sl_tag_is_drawn) as? Boolean
                when (isDrawnTag) {
                    true -> true
                    else -> {
                        val privateFlags = kotlin.runCatching {
                            ViewUtils.readField("mPrivateFlags", v) as Int?
                        }.getOrNull()
                        when {
                            privateFlags == null -> {
                                ViewCaptureState.privateFlagsUnavailable = true
                                true
                            }
                            // 0x20 in the private flags marks a view that has been drawn
                            else -> ((privateFlags and 0x20) > 0).also {
                                if (it) v.setTag(R.id.sl_tag_is_drawn, it)
                            }
                        }
                    }
                }
            }

            if (!isLegacyPrivateFlagDrawn) return

            ViewCaptureState.totalViewCaptureCount++
            val previousSkeletonCount = ViewCaptureState.skeletonCount
            val start = System.nanoTime()
            var res = 0
            var clearCount = 0
            // The returned save count lets restoreToCount undo the translate, scale and clip.
            val count = sharedCanvas.save()
            try {
                tmpRect.set(snapshotRect)
                // Moves the snapshot rectangle to the origin, so (10,20,110,70) becomes
                // (0,0,100,50), because the canvas itself has been translated to the snapshot's
                // corner.
                tmpRect.offset(-snapshotRect.left, -snapshotRect.top)
                sharedCanvas.translate(
                    snapshotRect.left.toFloat(), snapshotRect.top.toFloat()
                )
                sharedCanvas.scale(
                    v.scaleX * snapshotRootXScale, v.scaleY * snapshotRootYScale
                )
                sharedCanvas.clipRect(tmpRect)
                v.draw(sharedCanvas)

                res = sharedCanvas.recordedItems().size

                for (i in 0 until res) {
                    // Every recorded item is cast to Skeleton; any other type throws, and the
                    // finally block still clears the list.
                    var skeleton = sharedCanvas.recordedItems()[i] as Skeleton
                    if (SkeletonUtils.canClip(skeleton)) {
                        if (skeleton.rect.intersect(clipRect)) ViewUtils.addIfNotNull(skeleton, collector)
                    } else if (android.graphics.Rect.intersects(skeleton.rect, clipRect)) {
                        if (!RectUtils.covers(skeleton.rect, clipRect)) {
                            skeleton = skeleton.copy(rect = android.graphics.Rect(clipRect))
                        }
                        ViewUtils.addIfNotNull(skeleton, collector)
                    }
                }

                // Counted before the clear, so skeletonCount grows by every recorded item, not
                // only by the ones collected.
                clearCount = sharedCanvas.recordedItems().size
            } finally {
                // Undoes the translate, scale and clip and drops the recorded items, also when a
                // draw or an item throws, so that neither reaches the next view.
                sharedCanvas.restoreToCount(count)
                sharedCanvas.recordedItems().clear()
                val used = System.nanoTime() - start
                ViewCaptureState.drawTimeNanos += used.toFloat()
            }
            // Reached only when drawing did not throw; a failed draw still adds its time in the
            // finally block but no skeletons to the count.
            ViewCaptureState.skeletonCount = previousSkeletonCount + clearCount
        }

        @JvmStatic
        fun transformSkeleton(
            skeleton: Skeleton,
            snapshotRectLeft: Int,
            snapshotRectTop: Int,
            snapshotRootXScale: Float,
            snapshotRootYScale: Float
        ) {
            // Scaling comes before the offset, so snapshotRectLeft and snapshotRectTop are applied
            // unscaled; both steps change skeleton.rect in place.
            RectUtils.scale(skeleton.rect, snapshotRootXScale, snapshotRootYScale)
            skeleton.rect.offset(snapshotRectLeft, snapshotRectTop)
        }
    }
}
