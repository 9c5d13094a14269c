/*
 * Adapts RecyclerView.ItemDecoration.onDrawOver, which draws above the items, to an untyped
 * four-argument function; arguments are cast in receiver, canvas, list, state order, and a wrong
 * type throws ClassCastException.
 */
package view.snapshot

import android.graphics.Canvas
import androidx.recyclerview.widget.RecyclerView

object OnDrawOverAdapter : (Any?, Any?, Any?, Any?) -> Any? {
    override fun invoke(receiver: Any?, canvas: Any?, view: Any?, state: Any?): Any? {
        val decoration = receiver as RecyclerView.ItemDecoration
        val c = canvas as Canvas
        val recyclerView = view as RecyclerView
        val recyclerState = state as RecyclerView.State
        decoration.onDrawOver(c, recyclerView, recyclerState)
        return Unit
    }
}
