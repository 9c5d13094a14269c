package profiling

import android.util.Log

/** Logs profile installer results by their names. */
class ProfileLog {
    fun onResultReceived(code: Int, data: Any?) {
        val name = when (code) {
            1 -> "RESULT_INSTALL_SUCCESS"
            2 -> "RESULT_ALREADY_INSTALLED"
            3 -> "RESULT_UNSUPPORTED_ART_VERSION"
            4 -> "RESULT_NOT_WRITABLE"
            5 -> "RESULT_DESIRED_FORMAT_UNSUPPORTED"
            6 -> "RESULT_BASELINE_PROFILE_NOT_FOUND"
            7 -> "RESULT_IO_EXCEPTION"
            8 -> "RESULT_PARSE_EXCEPTION"
            10 -> "RESULT_INSTALL_SKIP_FILE_SUCCESS"
            11 -> "RESULT_DELETE_SKIP_FILE_SUCCESS"
            else -> "RESULT_$code"
        }
        if (code in 6..8) Log.e(TAG, name, data as Throwable?) else Log.d(TAG, name)
    }

    companion object {
        private const val TAG = "ProfileInstaller"

        @JvmField
        val DIAGNOSTICS = ProfileLog()
    }
}
