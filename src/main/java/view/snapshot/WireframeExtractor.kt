/*
 * Builds the tree by recursion. A descriptor turns each view into a node. For a view group, each
 * visible child is placed from the parent's rect using its layout position, translation, the
 * parent's scroll and its own scale. The child is then extracted with the clip narrowed to the
 * parent's rect.
 */
package view.snapshot

import android.graphics.Rect
import android.view.View
import android.view.ViewGroup
import util.WireframeUtils
import utils.ViewUtils
import viewcapture.ViewSkeletonizer
import wireframe.WireframeView

/** Turns a view and its visible children into a tree of wireframe views. */
object WireframeExtractor {

    /**
     * Detectors for the two map fragment class names; an entry whose class is not on the class
     * path holds a null class.
     */
    @JvmField
    val fragmentDetectors: MutableList<Any?> = mutableListOf(
        MapFragmentDetector("com.google.android.gms.maps.SupportMapFragment"),
        MapFragmentDetector("com.google.android.gms.maps.MapFragment")
    )

    /**
     * Built on first use and shared by every extract call.
     */
    private val descriptors by lazy {
        listOf(WebViewDescriptor(), TabBarDescriptor(), GroupDescriptor(), ViewSkeletonizer())
    }

    /** The descriptor with the most specific view class that [v] is an instance of builds the node. */
    fun extract(v: View, rect: Rect, clip: Rect, sx: Float, sy: Float): WireframeView {
        // hierarchyIndex counts superclass steps. For a FrameLayout, GroupDescriptor's ViewGroup
        // is 1 step up and View is 2, so the group descriptor wins. minBy throws when no
        // descriptor matches.
        val descriptor = descriptors.filter { it.viewClass.isInstance(v) }
            .minBy { WireframeUtils.hierarchyIndex(it.viewClass, v.javaClass) }
        val node = descriptor.buildSkeleton(v, rect, clip, sx, sy, ViewExtractor(this), FragmentTypeResolver(this))
        // This is a copy, so narrowing it for the children leaves the caller's clip unchanged.
        // When the view's rect misses the clip, intersect returns false and no children are
        // extracted.
        val childClip = Rect(clip)
        if (v !is ViewGroup || !childClip.intersect(rect)) return node
        val subviews = ViewUtils.children(v).filter { it.visibility == View.VISIBLE }.map {
            // Example: rect.left 100, child left 20, translationX 5, scrollX 10 and sx 2 give 100
            // + (20 + 5 − 10) × 2 = 130.
            val left = rect.left + ((it.left + it.translationX - v.scrollX) * sx).toInt()
            val top = rect.top + ((it.top + it.translationY - v.scrollY) * sy).toInt()
            // The size is multiplied by both the child's own scale and the capture scale.
            val childRect = Rect(left, top, left + (it.width * it.scaleX * sx).toInt(), top + (it.height * it.scaleY * sy).toInt())
            extract(it, childRect, childClip, sx, sy)
        }
        // The node keeps every field the descriptor built; only subviews is replaced, and hidden
        // children are left out.
        return node.copy(subviews = subviews)
    }
}
