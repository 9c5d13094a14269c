package helpers

import android.view.View
import android.view.WindowManager

object CaptureHelpers {
    /** The title of the window the view is the root of. */
    @JvmStatic
    fun windowTitle(v: View): String? = (v.layoutParams as? WindowManager.LayoutParams)?.title?.toString()
}
