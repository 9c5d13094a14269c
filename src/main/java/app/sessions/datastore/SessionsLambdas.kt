/*
 * Supplies one-argument function objects, one per id, that mostly check a type or make a small
 * conversion around two preferences DataStores. The companion holds one shared instance for each
 * id from 0 to 9, and any other id returns null. Ids 4 and 5 turn a CorruptionException into a
 * warning log plus a new MutablePreferences.
 */
package app.sessions.datastore

import android.app.Application
import android.content.Context
import android.os.Build
import android.util.Log
import androidx.datastore.core.CorruptionException
import config.ConfigEntry
import datastore.MutablePreferences
import datastore.PreferenceKey
import defaults.EmptyValue
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.ExecutorCoroutineDispatcher
import process.ProcessNames
import state.StateHolder

/**
 * One function object per id. Each id casts its argument to a fixed type, so a caller
 * passing any other type gets a ClassCastException.
 */
class SessionsLambdas(private val id: Int) : (Any?) -> Any? {

    override fun invoke(p1: Any?): Any? {
        return when (id) {
            // Id 0 does nothing with the context after the cast and always returns the shared
            // EmptyValue instance.
            0 -> {
                val context = p1 as Context
                return EmptyValue.instance
            }
            1 -> {
                val entry = p1 as Map.Entry<*, *>
                // Builds one indented line per entry; a key named count with value 3 gives "
                // count = 3".
                return "  " + (entry.key as PreferenceKey).name + " = " + entry.value
            }
            // Ids 2 and 7 return their argument unchanged once its type is checked.
            2 -> p1 as ConfigEntry
            3 -> {
                val enabled = p1 as Boolean
                // The stored flag is the inverse of the argument: passing true clears disabled,
                // passing false sets it.
                StateHolder.instance.disabled = !enabled
                return Unit
            }
            // Ids 4 and 5 share one handler, which branches on the same id to pick the log tag
            // and message.
            4 -> handleCorruption(p1 as CorruptionException)
            5 -> handleCorruption(p1 as CorruptionException)
            // Id 6 is a null test that returns a Boolean rather than casting.
            6 -> p1 == null
            7 -> p1 as String
            // Ids 8 and 9 use safe casts, so an argument of another type yields null instead of
            // throwing.
            8 -> p1 as? CoroutineDispatcher
            9 -> p1 as? ExecutorCoroutineDispatcher
            else -> null
        }
    }

    /**
     * Logs the exception with a tag and message chosen by id and returns MutablePreferences(true);
     * id 4 uses the sessions wording and every other id the settings wording.
     */
    fun handleCorruption(ex: CorruptionException): MutablePreferences {
        return when (id) {
            4 -> {
                val sdk = Build.VERSION.SDK_INT
                // The process name falls back by API level: TIRAMISU and newer ask Process
                // directly, P up to just below TIRAMISU try Application.getProcessName, and a null
                // result falls to ProcessNames and then to an empty string, so the message never
                // shows null.
                val processName = if (sdk >= Build.VERSION_CODES.TIRAMISU) {
                    android.os.Process.myProcessName()
                } else {
                    (if (sdk >= Build.VERSION_CODES.P) Application.getProcessName() else null)
                        ?: ProcessNames.currentProcessName()
                        ?: ""
                }
                Log.w(
                    "FirebaseSessionsRepo",
                    "CorruptionException in sessions DataStore in $processName.",
                    ex,
                )
                // The corruption is logged and MutablePreferences(true) is returned instead of
                // rethrowing.
                MutablePreferences(true)
            }
            else -> {
                // Same process-name fallback as the id 4 branch; only the log tag and message
                // differ.
                val sdk = Build.VERSION.SDK_INT
                val processName = if (sdk >= Build.VERSION_CODES.TIRAMISU) {
                    android.os.Process.myProcessName()
                } else {
                    (if (sdk >= Build.VERSION_CODES.P) Application.getProcessName() else null)
                        ?: ProcessNames.currentProcessName()
                        ?: ""
                }
                Log.w(
                    "SessionsSettings",
                    "CorruptionException in settings DataStore in $processName.",
                    ex,
                )
                MutablePreferences(true)
            }
        }
    }

    /**
     * One shared instance per id; a caller must use the instance whose id matches the argument
     * type it passes.
     */
    companion object {
        @JvmField
        val contextHandler = SessionsLambdas(0)
        @JvmField
        val entryFormatter = SessionsLambdas(1)
        @JvmField
        val sessionsIdentity = SessionsLambdas(2)
        @JvmField
        val optOutSetter = SessionsLambdas(3)
        @JvmField
        val sessionsCorruption = SessionsLambdas(4)
        @JvmField
        val settingsCorruption = SessionsLambdas(5)
        @JvmField
        val nullCheck = SessionsLambdas(6)
        @JvmField
        val lineIdentity = SessionsLambdas(7)
        @JvmField
        val dispatcherCast = SessionsLambdas(8)
        @JvmField
        val executorDispatcherCast = SessionsLambdas(9)
    }
}
