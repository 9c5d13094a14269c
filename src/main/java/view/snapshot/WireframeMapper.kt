/*
 * Maps one WireframeView to WireframeUtils.viewSummary, throwing ClassCastException for any other
 * type.
 */
package view.snapshot

import util.WireframeUtils
import wireframe.WireframeView

object WireframeMapper : (Any?) -> Any? {
    override fun invoke(p1: Any?): Any? {
        val wireframeView = p1 as WireframeView
        return WireframeUtils.viewSummary(wireframeView)
    }
}
