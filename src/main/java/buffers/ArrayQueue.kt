/*
 * An ArrayDeque sized up front from the given capacity.
 */
package buffers

class ArrayQueue(capacity: Int) : java.util.ArrayDeque<Any?>(capacity)
