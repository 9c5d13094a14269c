/*
 * Classifies a class as a map view when WireframeUtils.hierarchyIndex matches any detector's
 * fragment class against it, otherwise returns null.
 */
package view.snapshot

import util.WireframeUtils
import wireframe.WireframeViewType

class FragmentTypeResolver(private val receiver: Any?) : (Class<*>) -> WireframeViewType? {

    override fun invoke(p1: Class<*>): WireframeViewType? {
        for (detector in WireframeExtractor.fragmentDetectors) {
            detector as MapFragmentDetector
            // Detectors with a null fragment class are skipped; the first match wins.
            if (WireframeUtils.hierarchyIndex(detector.fragmentClass ?: continue, p1) != -1) {
                return WireframeViewType.MAP
            }
        }
        return null
    }
}
