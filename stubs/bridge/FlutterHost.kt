// Stand-in for the Flutter host view (FlutterView) of the Flutter engine (not served by a registry).
package bridge

import io.flutter.embedding.engine.FlutterEngine

open class FlutterHost(@JvmField var flutterEngine: FlutterEngine? = null)
