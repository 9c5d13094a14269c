/*
 * Holds a kind and a state, plus values and a clock that start empty and null.
 */
package builders

class ConfigBuilder(@JvmField val kind: Int, @JvmField val state: Any?) {
    @JvmField var values: Map<*, *> = HashMap<Any?, Any?>()
    @JvmField var clock: Any? = null
}
