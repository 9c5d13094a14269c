/*
 * Declares a marker interface and a wrapper that holds one instance of it.
 */
package components

interface Component

class ComponentWrapper(@JvmField val component: Component)
