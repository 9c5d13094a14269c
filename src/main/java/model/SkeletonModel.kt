/*
 * Declares a view-sensitivity check usable as a lambda, and a skeleton effect type.
 */
package model

import android.view.View

fun interface SensitivityChecker {
    fun isViewSensitive(v: View): Boolean
}

data class SkeletonEffect(val type: Int)
