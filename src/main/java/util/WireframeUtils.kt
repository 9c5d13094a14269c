package util

import android.content.res.Resources
import wireframe.Skeleton
import wireframe.WireframeView

object Screen {
    val density: Float get() = Resources.getSystem().displayMetrics.density
}

object WireframeUtils {

    /** Steps from [of] up its superclasses to [cls] (0 = [of] itself), or -1 when [cls] is not among them. */
    fun hierarchyIndex(cls: Class<*>, of: Class<*>): Int {
        var c: Class<*>? = of
        var i = 0
        while (c != null) {
            if (c == cls) return i
            c = c.superclass
            i++
        }
        return -1
    }

    fun skeletonSummary(s: Skeleton): Any? = "Skeleton(${s.rect.toShortString()}, ${s.colors})"

    fun viewSummary(v: WireframeView): Any? = "${v.name}(${v.bounds.toShortString()}, ${v.subviews?.size ?: 0} subviews)"
}
