package view.snapshot

import android.content.Context
import android.graphics.Rect
import android.view.View
import android.view.ViewGroup
import android.webkit.ValueCallback
import app.util.BiometricHolder
import kotlin.jvm.internal.Ref
import org.json.JSONArray
import reflection.ClassLookup
import viewcapture.SkeletonMode
import viewcapture.ViewSkeletonizer
import wireframe.WireframeView

class DirtyLayersObserver {
    var isDirty = false
    val dirtyLayers = ArrayList<Any?>()
}

/** Finds a map fragment class by name; null when the class is not on the class path. */
class MapFragmentDetector(name: String) {
    val fragmentClass: Class<*>? = runCatching { ClassLookup.find(name) }.getOrNull()
}

/** Describes Compose content; the overscroll effect found on its modifiers is kept here. */
class ComposeDescriptor {
    var overscrollEffect: Any? = null

    companion object {
        @JvmField
        var overscrollElementClass: Class<*>? =
            runCatching { ClassLookup.find("androidx.compose.foundation.DrawOverscrollModifier") }.getOrNull()

        @JvmStatic
        fun handleOverscroll(owner: ComposeDescriptor, context: Context, effect: Any) {
            owner.overscrollEffect = effect
        }
    }
}

/** A view group is described by its own background and drawable; its children are extracted on their own. */
open class GroupDescriptor : ViewSkeletonizer() {
    override val viewClass: Class<*> = ViewGroup::class.java

    override fun classifyView(view: View): SkeletonMode = SkeletonMode.BASIC_DRAWABLES
}

/**
 * Receives the JSON array of {id, rect: [left, top, width, height]} (CSS pixels) from the WebView
 * script, adds each rectangle in snapshot pixels to [list] and then releases [raceManager].
 */
class HiddenRectsCallback(
    private val list: MutableList<Any?>,
    private val descriptor: WebViewDescriptor,
    private val ref: Ref.ObjectRef<WireframeView>,
    private val raceManager: BiometricHolder
) : ValueCallback<String> {

    override fun onReceiveValue(value: String?) {
        try {
            // A failed evaluation gives null or "null": nothing is added.
            val rects = runCatching { JSONArray(value) }.getOrNull() ?: return
            val d = descriptor.density
            val bounds = ref.element.bounds
            for (i in 0 until rects.length()) {
                val r = rects.getJSONObject(i).getJSONArray("rect")
                val l = r.getDouble(0)
                val t = r.getDouble(1)
                val rect = Rect(
                    (l * d).toInt(), (t * d).toInt(),
                    ((l + r.getDouble(2)) * d).toInt(), ((t + r.getDouble(3)) * d).toInt()
                )
                rect.offset(bounds.left, bounds.top)
                list.add(rect)
            }
        } finally {
            raceManager.unlock()
        }
    }
}
