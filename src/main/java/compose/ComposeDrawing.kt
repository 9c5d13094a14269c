package compose

import android.os.Handler
import android.os.Looper
import android.view.View
import drawing.ComposeDrawCallback

object ComposeDrawing {
    /** Runs [callback] for [view] on the main thread: at once when already there. */
    @JvmStatic
    fun draw(view: View, callback: ComposeDrawCallback) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            callback.draw(view)
        } else {
            Handler(Looper.getMainLooper()).post { callback.draw(view) }
        }
    }
}
