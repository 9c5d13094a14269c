package view.snapshot

import android.graphics.Rect
import android.view.View
import wireframe.WireframeView

class ViewExtractor(private val receiver: Any?) {

    /**
     * Both floats must be non-null; a null throws NullPointerException before extraction.
     */
    fun extract2(view: Any?, rect: Any?, rect1: Any?, f: Float?, f1: Float?): WireframeView {
        val v = view as View
        val r = rect as Rect
        val r1 = rect1 as Rect
        return (receiver as WireframeExtractor).extract(v, r, r1, f!!, f1!!)
    }
}
