/*
 * Small holders for a loader's ValueHolder host, an item's URI and an owner's UriTracker.
 */
package playlist

import android.net.Uri
import common.ValueHolder
import tracking.UriTracker

class PlaylistLoader(@JvmField val host: ValueHolder)

class PlaylistItem(@JvmField val uri: Uri)

class PlaylistOwner(@JvmField val tracker: UriTracker)
