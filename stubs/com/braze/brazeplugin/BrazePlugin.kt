// Stand-in for Braze's Flutter plugin (not served by a registry).
package com.braze.brazeplugin

class BrazePlugin {
    companion object {
        /** Runs [block] on [plugin]. */
        fun runOn(block: (BrazePlugin) -> Unit, plugin: BrazePlugin) = block(plugin)
    }
}
