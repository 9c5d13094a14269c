/*
 * Visits Compose modifier elements; for an element of ComposeDescriptor's overscroll element class
 * it reads the overscrollEffect field reflectively and hands any non-null value to
 * ComposeDescriptor. It returns true for every element.
 */
package view.snapshot

import android.content.Context
import androidx.compose.ui.Modifier
import util.WireframeUtils
import utils.ViewUtils

class OverscrollModifierVisitor(private val owner: ComposeDescriptor, private val context: Context) :
    (Modifier.Element) -> Boolean {

    override fun invoke(p1: Modifier.Element): Boolean {
        val overscrollElementClass = ComposeDescriptor.overscrollElementClass
        // Exact class equality, so subclasses of the overscroll element are not matched.
        if (p1::class.java == overscrollElementClass) {
            val overscrollEffect = ViewUtils.readField("overscrollEffect", p1)
            if (overscrollEffect != null) {
                ComposeDescriptor.handleOverscroll(owner, context, overscrollEffect)
            }
        }
        return true
    }
}
