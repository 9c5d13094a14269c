/*
 * Adapts RecyclerView.ItemDecoration.onDraw to an untyped four-argument function that casts
 * receiver, canvas, list and state in that order and returns Unit; a wrong order throws
 * ClassCastException.
 */
package view.snapshot

import android.graphics.Canvas
import androidx.recyclerview.widget.RecyclerView

object OnDrawAdapter : (Any?, Any?, Any?, Any?) -> Any? {
    override fun invoke(receiver: Any?, canvas: Any?, view: Any?, state: Any?): Any? {
        val decoration = receiver as RecyclerView.ItemDecoration
        val c = canvas as Canvas
        val recyclerView = view as RecyclerView
        val recyclerState = state as RecyclerView.State
        decoration.onDraw(c, recyclerView, recyclerState)
        return Unit
    }
}
