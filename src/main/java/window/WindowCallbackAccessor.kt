/*
 * Gets and replaces a window's Window.Callback, either of which may be null.
 */
package window

import android.view.Window

interface WindowCallbackAccessor {
    fun getCallback(): Window.Callback?

    fun setCallback(callback: Window.Callback?)
}
