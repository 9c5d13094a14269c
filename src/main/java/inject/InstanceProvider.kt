package inject

/** Supplies one instance, chosen by the provider's id. */
interface InstanceProvider {
    fun get(): Any?
}
