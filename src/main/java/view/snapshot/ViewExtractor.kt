/*
 * Unpacks untyped arguments and forwards them to the receiver's WireframeExtractor.extract; a null
 * scale throws NullPointerException and a wrong type throws ClassCastException.
 */
package view.snapshot

import android.graphics.Rect
import android.view.View
import wireframe.WireframeView

class ViewExtractor(private val receiver: Any?) {

    fun extract(view: Any?, rect: Any?, clipRect: Any?, scaleX: Float?, scaleY: Float?): WireframeView {
        val v = view as View
        val r = rect as Rect
        val clip = clipRect as Rect
        return (receiver as WireframeExtractor).extract(v, r, clip, scaleX!!, scaleY!!)
    }
}
