/*
 * Pairs an integer code with an error; as a data class, equality compares both.
 */
package errors

data class ErrorEvent(val code: Int, val error: Throwable)
