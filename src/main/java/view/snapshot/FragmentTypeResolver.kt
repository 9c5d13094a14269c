package view.snapshot

import util.WireframeUtils
import wireframe.WireframeViewType

class FragmentTypeResolver(private val receiver: Any?) : (Class<*>) -> WireframeViewType? {

    override fun invoke(p1: Class<*>): WireframeViewType? {
        val view = p1
        // Returns MAP when the detector's fragment class is in the class's hierarchy. A null
        // fragment class is skipped, and no match gives null.
        for (i in WireframeExtractor.fragmentDetectors) {
            i as MapFragmentDetector
            if (WireframeUtils.hierarchyIndex(i.fragmentClass ?: continue, view) != -1) {
                return WireframeViewType.MAP
            }
        }
        return null
    }
}
