/*
 * Logs an error event's code and its throwable at error level.
 */
package util

import android.util.Log
import errors.ErrorEvent

object ErrorReporter {
    @JvmStatic
    fun report(event: ErrorEvent) {
        Log.e("ErrorReporter", "Error event ${event.code}", event.error)
    }
}
