/*
 * A single-method completion callback, so Kotlin lambdas can implement it.
 */
package app.support2

fun interface ConfigCallback {
    fun onComplete()
}
