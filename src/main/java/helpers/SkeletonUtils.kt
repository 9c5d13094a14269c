package helpers

import wireframe.Skeleton

object SkeletonUtils {
    /** A skeleton with an effect (a shadow) is kept whole instead of being cut to the clip. */
    fun canClip(s: Skeleton): Boolean = s.effect == null
}
