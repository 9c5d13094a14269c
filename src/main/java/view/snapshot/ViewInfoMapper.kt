/*
 * Maps one Skeleton to WireframeUtils.skeletonSummary; any other type throws ClassCastException.
 */
package view.snapshot

import util.WireframeUtils
import wireframe.Skeleton

object ViewInfoMapper : (Any?) -> Any? {
    override fun invoke(p1: Any?): Any? {
        val element = p1 as Skeleton
        return WireframeUtils.skeletonSummary(element)
    }
}
