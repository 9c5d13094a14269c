/*
 * Maps each ProfileInstaller result code to the name of its constant and writes it to the log
 * under the ProfileInstaller tag. A code with no matching branch prints as RESULT_ followed by the
 * number. DIAGNOSTICS holds one shared instance.
 */
package profiling

import android.util.Log
import androidx.profileinstaller.ProfileInstaller

/** Logs profile installer results by their names. */
class ProfileLog {
    fun onResultReceived(code: Int, data: Any?) {
        val name = when (code) {
            ProfileInstaller.RESULT_INSTALL_SUCCESS -> "RESULT_INSTALL_SUCCESS"
            ProfileInstaller.RESULT_ALREADY_INSTALLED -> "RESULT_ALREADY_INSTALLED"
            ProfileInstaller.RESULT_UNSUPPORTED_ART_VERSION -> "RESULT_UNSUPPORTED_ART_VERSION"
            ProfileInstaller.RESULT_NOT_WRITABLE -> "RESULT_NOT_WRITABLE"
            ProfileInstaller.RESULT_DESIRED_FORMAT_UNSUPPORTED -> "RESULT_DESIRED_FORMAT_UNSUPPORTED"
            ProfileInstaller.RESULT_BASELINE_PROFILE_NOT_FOUND -> "RESULT_BASELINE_PROFILE_NOT_FOUND"
            ProfileInstaller.RESULT_IO_EXCEPTION -> "RESULT_IO_EXCEPTION"
            ProfileInstaller.RESULT_PARSE_EXCEPTION -> "RESULT_PARSE_EXCEPTION"
            ProfileInstaller.RESULT_INSTALL_SKIP_FILE_SUCCESS -> "RESULT_INSTALL_SKIP_FILE_SUCCESS"
            ProfileInstaller.RESULT_DELETE_SKIP_FILE_SUCCESS -> "RESULT_DELETE_SKIP_FILE_SUCCESS"
            else -> "RESULT_$code"
        }
        // Codes in the inclusive range from BASELINE_PROFILE_NOT_FOUND to PARSE_EXCEPTION are
        // logged as errors, so for these codes data must be a Throwable or null. All other codes
        // are logged at debug level.
        if (code in ProfileInstaller.RESULT_BASELINE_PROFILE_NOT_FOUND..ProfileInstaller.RESULT_PARSE_EXCEPTION) Log.e(TAG, name, data as Throwable?) else Log.d(TAG, name)
    }

    companion object {
        private const val TAG = "ProfileInstaller"

        @JvmField
        val DIAGNOSTICS = ProfileLog()
    }
}
