package datastore

/**
 * Runs [transform] and marks the preferences it returns as frozen.
 */
class SetTrueContinuation(
    private val transform: suspend (Preferences) -> Preferences,
) : suspend (Preferences) -> Preferences {

    override suspend fun invoke(preferences: Preferences): Preferences {
        // transform must return a MutablePreferences, or the cast below throws ClassCastException.
        val result = transform(preferences)
        (result as MutablePreferences).frozen.set(true)
        return result
    }
}
