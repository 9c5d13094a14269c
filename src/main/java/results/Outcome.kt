/*
 * Declares an empty open class that other classes can extend.
 */
package results

open class Outcome
