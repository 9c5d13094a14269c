package visitors

import kotlin.jvm.internal.Ref
import wireframe.WireframeView

/** Clears the flag when a node is drawn fully transparent. */
class VisibilityVisitor(private val flag: Ref.BooleanRef, private val id: Int) : (WireframeView) -> Unit {
    override fun invoke(node: WireframeView) {
        if (node.alpha == 0f) flag.element = false
    }
}
