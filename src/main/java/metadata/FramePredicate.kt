/*
 * Holds an integer kind in a field that Java callers read directly.
 */
package metadata

class FramePredicate(@JvmField val kind: Int)
