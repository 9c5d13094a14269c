package wireframe

import app.util.BiometricHolder
import java.util.LinkedList
import rendering.SkeletonCanvas
import util.ObservableList

/**
 * Helper class to convert a stream of view elements into a tree of wireframe views.
 * An ended element is added to the subviews of the element below it on the stack, or kept
 * as a root frame when no element is left below it.
 * @property elementOpen state tracker for whether the last view element was properly ended
 * @property elementStack stack of accumulated view elements for a particular "depth"
 * @property frames root frames of ended elements that have no parent
 * @property rootList list of the items recorded on this canvas
 */
class WireframeBuilder : SkeletonCanvas() {
    @JvmField
    var elementOpen: Boolean = false

    @JvmField
    val elementStack = LinkedList<Element>()

    @JvmField
    val frames = ArrayList<RootFrame>()

    @JvmField
    val rootList = ObservableList(ArrayList<Any?>(), BiometricHolder(22, this))

    override fun recordedItems(): MutableList<Any?> = rootList

    /**
     * Leaves elementStack as it is; only the flag, the recorded items and the root frames are
     * cleared.
     */
    fun reset() {
        elementOpen = false
        rootList.clear()
        frames.clear()
    }

    /**
     * Pops open elements innermost first. Each one goes into the subviews of the element now on
     * top, or into frames when none is left. It returns once the stack is empty.
     */
    fun endPendingElements() {
        while (true) {
            if (elementStack.isEmpty()) {
                return
            }
            // A null popped from the stack ends the loop and reaches the throw below.
            val lastParentElement = elementStack.removeLastOrNull() ?: break

            val lastGrandParentElement = elementStack.lastOrNull()

            val lastParentView = lastParentElement.view

            if (lastGrandParentElement != null) {
                @Suppress("UNCHECKED_CAST")
                val currentParentList = lastGrandParentElement.view.subviews as MutableList<WireframeView>
                // Appended after earlier children, so subviews keep the order in which their
                // elements ended.
                currentParentList.add(lastParentView)
            } else {
                frames.add(RootFrame(lastParentView))
            }
            elementOpen = false
        }

        throw IllegalStateException("Function beginElement was not called")
    }

    fun getFrames(): ArrayList<RootFrame> = frames
}
