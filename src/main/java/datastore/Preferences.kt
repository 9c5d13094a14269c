/*
 * A preference map keyed by name, paired with an atomic frozen flag.
 */
package datastore

import java.util.concurrent.atomic.AtomicBoolean

abstract class Preferences

class MutablePreferences(val preferencesMap: MutableMap<PreferenceKey, Any>, startFrozen: Boolean) : Preferences() {
    val frozen = AtomicBoolean(startFrozen)

    /**
     * Starts empty; LinkedHashMap keeps keys in insertion order.
     */
    constructor(startFrozen: Boolean) : this(LinkedHashMap(), startFrozen)
}

data class PreferenceKey(val name: String)
