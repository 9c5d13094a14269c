// Stand-in for the host of Flutter's share plugin (not served by a registry).
package share

import android.content.Context

interface ShareHost {
    fun context(): Context
}
