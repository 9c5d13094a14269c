/*
 * Wraps a mutable list and delegates to it; the add, addAll, remove, removeAt and clear overrides
 * also tell the listener, in each case after the list has changed.
 */
package util

import recording.ElementListener

/** A list that tells its listener of each element added or removed. */
class ObservableList(private val list: MutableList<Any?>, listener: ElementListener<*>) : MutableList<Any?> by list {
    /**
     * The cast is unchecked, so elements of any type reach the listener without a check here.
     */
    @Suppress("UNCHECKED_CAST")
    private val listener = listener as ElementListener<Any?>

    override fun add(element: Any?): Boolean = list.add(element).also { listener.onAdded(element) }

    override fun add(index: Int, element: Any?) {
        list.add(index, element)
        listener.onAdded(element)
    }

    /**
     * Adds one element at a time so the listener hears of each. It returns true for any non-empty
     * input.
     */
    override fun addAll(elements: Collection<Any?>): Boolean {
        elements.forEach { add(it) }
        return elements.isNotEmpty()
    }

    /**
     * A removal is reported only when the element was found.
     */
    override fun remove(element: Any?): Boolean = list.remove(element).also { if (it) listener.onRemoved(element) }

    override fun removeAt(index: Int): Any? = list.removeAt(index).also { listener.onRemoved(it) }

    override fun clear() {
        // The copy lets the listener run after the list is empty and still receive every removed
        // element.
        val removed = ArrayList(list)
        list.clear()
        removed.forEach { listener.onRemoved(it) }
    }
}
