/*
 * A single-method callback, usable as a lambda, that receives an InstanceProvider.
 */
package provision

import inject.InstanceProvider

fun interface ProvisionHandler {
    fun onProvided(provider: InstanceProvider)
}
