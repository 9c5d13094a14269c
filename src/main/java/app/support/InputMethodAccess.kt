/*
 * Declares what a concrete accessor must supply: reading an input method manager's served view or
 * object, and clearing the served view.
 */
package app.support

import android.view.View
import android.view.inputmethod.InputMethodManager

abstract class BaseInputMethodAccessor {
    abstract fun clearServedView(inputMethodManager: InputMethodManager): Boolean
    abstract fun getServedObject(inputMethodManager: InputMethodManager): Any?
    abstract fun getServedView(inputMethodManager: InputMethodManager): View?
}
