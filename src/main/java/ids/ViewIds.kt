package ids

import android.view.View

object ViewIds {
    /** Stable for the life of the view instance. */
    fun idOf(v: View): String = Integer.toHexString(System.identityHashCode(v))
}
