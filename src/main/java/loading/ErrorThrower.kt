/*
 * A single-method interface, usable as a lambda, whose call may throw IOException.
 */
package loading

import java.io.IOException

fun interface ErrorThrower {
    @Throws(IOException::class)
    fun maybeThrowError()
}
