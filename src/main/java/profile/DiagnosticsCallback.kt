/*
 * Receives a request to log a compressed diagnostic, and result codes with their data.
 */
package profile

interface DiagnosticsCallback {
    fun logCompressedDiagnostic()

    fun onResultReceived(code: Int, data: Any?)
}
