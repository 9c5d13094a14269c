package callbacks

import model.Wireframe
import recorder.Screenshots

/** Binds the wireframe to the coming screenshots; true when there is a view to capture. */
class PrepareFrame(private val recorder: Screenshots, private val wf: Wireframe, private val id: Int) : () -> Any? {
    override fun invoke(): Any? {
        recorder.frame = wf
        return recorder.pendingViews.isNotEmpty()
    }
}
