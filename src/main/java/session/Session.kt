package session

import android.os.Looper
import format.TrackFormat

/** A session opened on [looper] for [format], reporting to [dispatcher]. */
data class Session(val looper: Looper, val dispatcher: Any?, val format: TrackFormat)

class SessionReference(@JvmField val manager: SessionManager, @JvmField val dispatcher: Any?) {
    @JvmField var released = false
    @JvmField var session: Any? = null
}

/** Opens sessions while active (activeCount > 0) and keeps the references holding one. */
class SessionManager(@JvmField var looper: Looper?) {
    @JvmField var activeCount = 0
    @JvmField val references = mutableSetOf<SessionReference>()

    fun acquire(looper: Looper, dispatcher: Any?, format: TrackFormat, releasePreacquired: Boolean): Any? = Session(looper, dispatcher, format)
}
