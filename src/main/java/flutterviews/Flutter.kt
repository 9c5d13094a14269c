/*
 * Describes a captured Flutter widget tree. Each node carries its bounds, focus, opacity and
 * sensitivity, plus optional skeleton shapes and child nodes.
 */
package flutterviews

import android.graphics.Rect
import recording.ColorValue

data class FlutterSkeleton(val isText: Boolean, val color: ColorValue, val rect: Rect, val opaque: Boolean)

data class FlutterNode(
    val id: String,
    val type: String,
    val rect: Rect,
    val name: String,
    val focused: Boolean,
    val opacity: Float,
    val sensitive: Boolean,
    val skeletons: List<FlutterSkeleton>?,
    val children: List<FlutterNode>?
)
