package effects

import android.graphics.Rect
import model.Overlay
import recorder.Snapshot

/** Moves an overlay's rect by the snapshot's offset. */
class OverlayShifter(private val id: Int, private val snapshot: Snapshot) : (Overlay) -> Unit {
    override fun invoke(overlay: Overlay) = offset(overlay.rect)

    fun offset(rect: Rect) = rect.offset(snapshot.offset.x, snapshot.offset.y)
}
