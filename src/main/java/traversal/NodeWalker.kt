package traversal

import model.WindowNode
import wireframe.WireframeView

object NodeWalker {
    /** Visits the window's nodes depth first, each before its subviews. */
    @JvmStatic
    fun walk(window: WindowNode, visitor: (WireframeView) -> Unit) = window.nodes.forEach { visit(it, visitor) }

    private fun visit(node: WireframeView, visitor: (WireframeView) -> Unit) {
        visitor(node)
        node.subviews?.forEach { visit(it as WireframeView, visitor) }
    }
}
