package naming

import android.view.View

object ViewNames {
    /** A generated id in hex, or "no_id". */
    @JvmStatic
    fun fallbackName(v: View): String = if (v.id == View.NO_ID) "no_id" else "0x" + Integer.toHexString(v.id)
}
