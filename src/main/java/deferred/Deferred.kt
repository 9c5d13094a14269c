package deferred

import inject.InstanceProvider
import provision.ProvisionHandler

/** A provider set once, later; [handler] is told when it comes. */
class DeferredValue {
    @JvmField var provider: InstanceProvider = UNSET
    @JvmField var handler: ProvisionHandler? = ProvisionHandler {}

    companion object {
        @JvmField val UNSET: InstanceProvider = object : InstanceProvider {
            override fun get(): Any? = null
        }
    }
}

/** Values resolved from providers; until [values] exist, providers wait in [pending]. */
class LazyValueSet {
    @JvmField var values: MutableSet<Any?>? = null
    @JvmField val pending: MutableSet<Any?> = HashSet()
}
