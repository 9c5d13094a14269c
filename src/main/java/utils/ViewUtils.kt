package utils

import android.view.View
import android.view.ViewGroup

object ViewUtils {

    fun viewLabel(v: View): String? = v.contentDescription?.toString()

    fun children(g: ViewGroup): Iterable<View> = (0 until g.childCount).map { g.getChildAt(it) }

    /** Reads a field declared on the target's class or a superclass; null when it can't be read. */
    fun readField(name: String, target: Any): Any? {
        var cls: Class<*>? = target.javaClass
        while (cls != null) {
            try {
                return cls.getDeclaredField(name).apply { isAccessible = true }.get(target)
            } catch (e: NoSuchFieldException) {
                cls = cls.superclass
            } catch (e: Exception) {
                return null
            }
        }
        return null
    }

    fun <T> addIfNotNull(item: T?, list: MutableList<in T>) {
        if (item != null) list.add(item)
    }
}
