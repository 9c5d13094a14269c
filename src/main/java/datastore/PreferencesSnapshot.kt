package datastore

import java.util.Collections

/**
 * Runs [transform] on a mutable copy of the given preferences and returns that copy.
 */
class PreferencesSnapshot(
    private val transform: suspend (MutablePreferences) -> Unit,
) : suspend (Preferences) -> Preferences {

    override suspend fun invoke(preferences: Preferences): Preferences {
        // The input must be a MutablePreferences, or this cast throws ClassCastException.
        val preferencesMap = (preferences as MutablePreferences).preferencesMap
        val unmodifiableMap = Collections.unmodifiableMap(preferencesMap)
        // transform edits a fresh LinkedHashMap, never the input's map. The copy keeps the input's
        // iteration order.
        val result = MutablePreferences(LinkedHashMap(unmodifiableMap), false)
        transform(result)
        return result
    }
}
