/*
 * Tracks whether a fixed list of layers needs redrawing, keeping the flag and the dirty list on
 * the depot's observer.
 */
package view.snapshot

import java.util.ArrayList
import observe.ObservableDepot

class DirtyLayersTracker(val layers: List<Any?>) : ObservableDepot(layers, DirtyLayersObserver()) {

    fun markDirty() {
        (observer as DirtyLayersObserver).apply {
            isDirty = true
            // Marking dirty twice appends the layers twice, since addAll keeps duplicates.
            dirtyLayers.addAll(layers)
        }
    }

    fun clearDirty() {
        (observer as DirtyLayersObserver).apply {
            isDirty = false
            dirtyLayers.clear()
        }
    }

    /**
     * Returns the observer's list of dirty layers.
     */
    val dirtyLayers: ArrayList<Any?>
        get() = (observer as DirtyLayersObserver).dirtyLayers
}
