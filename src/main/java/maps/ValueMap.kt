/*
 * A HashMap with nullable keys and values, created with a given initial capacity.
 */
package maps

class ValueMap(capacity: Int) : HashMap<Any?, Any?>(capacity)
