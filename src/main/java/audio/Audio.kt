package audio

import android.os.Handler

fun interface AudioEventListener {
    fun onAudioSinkError(error: Exception)
}

/** Delivers renderer events to [listener] on [handler]'s thread. */
class EventDispatcher(@JvmField val handler: Handler?, @JvmField val listener: AudioEventListener?)

class AudioRenderer(@JvmField val eventDispatcher: EventDispatcher)

/** Mode 1 reports an audio sink error to the dispatcher's listener. */
class DispatcherTask(private val dispatcher: EventDispatcher, private val error: Exception, private val mode: Int) : Runnable {
    override fun run() {
        if (mode == 1) dispatcher.listener?.onAudioSinkError(error)
    }
}
