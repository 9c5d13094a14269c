// Stand-in for the share_plus Flutter plugin's host (not served by a registry).
package share

import android.content.Context

interface ShareHost {
    fun context(): Context
}
