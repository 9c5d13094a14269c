package checks

import android.view.View

object Checks {
    /** A hidden view is still scanned while an animation runs on it (e.g. while it fades in). */
    @JvmStatic
    fun isVisibleOverride(v: View): Boolean = v.animation != null

    @JvmStatic
    fun checkState(condition: Boolean) = check(condition)
}
