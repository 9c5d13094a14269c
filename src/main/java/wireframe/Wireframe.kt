package wireframe

import android.graphics.Point
import android.graphics.Rect
import app.util.BiometricHolder
import model.SkeletonEffect

/** One captured view; lists are untyped because recorders fill them with ArrayList<Any?>. */
data class WireframeView(
    val id: String,
    val name: String,
    val bounds: Rect,
    val type: WireframeViewType?,
    val typename: String?,
    val hasFocus: Boolean,
    val offset: Point?,
    val alpha: Float,
    val skeletons: List<Any?>?,
    val foregroundSkeletons: List<Any?>?,
    val subviews: List<Any?>?,
    val label: String?,
    val isTransparent: Boolean,
    val isSensitive: Boolean,
    val jsList: MutableList<Any?>?,
    val raceManager: BiometricHolder? = null
)

/** A drawn shape: [rect] is moved in place by the capture, [colors] maps a role ("fill") to a colour. */
data class Skeleton(val rect: Rect, val colors: Map<String, Int>, val effect: SkeletonEffect? = null)

enum class WireframeViewType { BUTTON, MAP, TAP_BAR, WEB_VIEW }

class Element(@JvmField val view: WireframeView)

class RootFrame(@JvmField val node: WireframeView)
