package views

import android.app.Activity
import android.content.ContextWrapper
import android.content.res.Resources
import android.view.View

object ViewLookup {
    @JvmStatic
    fun findActivity(v: View): Activity? {
        var c = v.context
        while (c is ContextWrapper) {
            if (c is Activity) return c
            c = c.baseContext
        }
        return null
    }

    /** The entry name of the view's id, or null when it has none in the resources. */
    @JvmStatic
    fun resourceName(v: View): String? {
        if (v.id == View.NO_ID) return null
        return try {
            v.resources.getResourceEntryName(v.id)
        } catch (e: Resources.NotFoundException) {
            null
        }
    }

    /** The class name of the window's activity, or of the root view when it has none. */
    @JvmStatic
    fun windowName(v: View): String = (findActivity(v) ?: v).javaClass.name
}
