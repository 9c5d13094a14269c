package capture

import android.graphics.drawable.Drawable
import android.view.View
import android.widget.ImageView

/** Counters of the view capture and the drawable read as a view's foreground. */
object ViewCaptureState {
    var privateFlagsUnavailable = false
    var totalViewCaptureCount = 0
    var skeletonCount = 0
    var drawTimeNanos = 0f

    fun getDrawable(v: View): Drawable? = if (v is ImageView) v.drawable else v.foreground
}
