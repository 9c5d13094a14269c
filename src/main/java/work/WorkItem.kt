/*
 * Wraps one untyped callback value, which may be null.
 */
package work

class WorkItem(@JvmField val callback: Any?)
