package logging

import android.util.Log

object Logger {
    @JvmStatic
    fun debug(format: String, vararg args: Any?) {
        Log.d("Logger", String.format(format, *args))
    }

    // The message is built only when it is logged.
    @JvmStatic
    fun log(flags: Long, tag: String, message: () -> Any?) {
        Log.d(tag, message().toString())
    }
}
