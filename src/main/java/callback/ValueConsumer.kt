/*
 * A single-method consumer of any value, null included; lambdas can implement it.
 */
package callback

fun interface ValueConsumer {
    fun accept(value: Any?)
}
