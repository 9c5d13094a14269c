/*
 * Bundles an activity name, a rectangle, and a view's name and class name.
 */
package info

import android.graphics.Rect

data class ViewInfo(val activity: String, val rect: Rect, val viewName: String, val className: String)
