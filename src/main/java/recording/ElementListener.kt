/*
 * A generic callback for an element being added and for one being removed.
 */
package recording

interface ElementListener<T> {
    fun onAdded(element: T)

    fun onRemoved(element: T)
}
