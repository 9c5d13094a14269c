/*
 * A callback that receives the Typeface once loading completes; lambdas can implement it.
 */
package font

import android.graphics.Typeface

fun interface TypefaceCallback {
    fun onTypefaceLoaded(typeface: Typeface)
}
