// Stand-in for the Flutter engine's FlutterEngine (not served by a registry).
package io.flutter.embedding.engine

import io.flutter.plugin.platform.PlatformViewsController

class FlutterEngine {
    @JvmField
    val platformViewsController = PlatformViewsController()
}
