package tracking

import android.net.Uri

class UriTracker(@JvmField val loaders: Map<Uri, UriLoader>)

/** Loads [uri] through [fetch]; while a deferred load is pending, new loads are skipped. */
class UriLoader(@JvmField val uri: Uri, private val fetch: (Uri) -> Unit) {
    @JvmField var pending = false

    fun load(allowDeltaUpdates: Boolean) {
        if (!pending) loadUri(uri)
    }

    fun loadUri(uri: Uri) = fetch(uri)
}
