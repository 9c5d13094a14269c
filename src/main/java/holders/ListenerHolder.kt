/*
 * Holds one listener of any type, possibly null, in a field.
 */
package holders

class ListenerHolder(@JvmField val listener: Any?)
