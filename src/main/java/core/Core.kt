package core

import android.view.Choreographer
import app.capture.ModuleProvider

interface CaptureLifecycle {
    fun onCreate()
    fun onStart()
    fun onResume()
    fun onPause()
    fun onStop()
    fun onDestroy()
    fun registerFrameCallback()
    fun unregisterFrameCallback()
}

/** Marks a JSON null kept as a value. */
enum class NullValue { INSTANCE }

class PropertyBag(@JvmField val nested: Boolean) {
    @JvmField val values: MutableMap<String, Any> = LinkedHashMap()

    fun put(key: String, value: String) {
        values[key] = value
    }
}

/** On the next frame: submits the captured wireframe and restamps the snapshot. */
object FrameTicker {
    @JvmField val choreographer: Choreographer = Choreographer.getInstance()
    @JvmField val frameCallback = object : Choreographer.FrameCallback {
        override fun doFrame(frameTimeNanos: Long) {
            ModuleProvider.submitWireframes()
            ModuleProvider.updateDisplayRotation()
        }
    }
}
