// Stand-in for the Flutter engine's platform views (PlatformView, PlatformViewsController; not served by a registry).
package io.flutter.plugin.platform

import android.util.SparseArray
import android.view.View

/** A native Android view shown inside a Flutter view. */
interface PlatformView {
    val view: View?
}

/** Keeps the platform views by their ids. */
class PlatformViewsController {
    @JvmField
    val platformViews = SparseArray<PlatformView>()
}
