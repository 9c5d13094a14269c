/*
 * A single shared instance; the private constructor prevents any other from being created.
 */
package defaults

class EmptyValue private constructor() {
    companion object {
        @JvmField val instance = EmptyValue()
    }
}
