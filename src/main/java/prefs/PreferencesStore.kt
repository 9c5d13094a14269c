package prefs

import app.datastore.DataStoreLambda
import app.sessions.datastore.ActionRunner
import java.io.File
import logging.Logger

// Preferences kept as a JSON file; DataStoreLambda(7) loads the file into [values].
class PreferencesStore(file: File) {
    @JvmField val storage = FileStorage(file)
    @JvmField val values: MutableMap<String, Any?> = LinkedHashMap()
    @JvmField val loadState = LoadState()

    fun reset() = synchronized(values) { values.clear() }
}

class FileStorage(@JvmField val file: File) {
    // A missing file gives null; a failed read is logged and gives null.
    fun readBytes(file: File): ByteArray? {
        Logger.log(32768L, "Preferences", DataStoreLambda(6, file))
        if (!file.exists()) return null
        return try {
            file.readBytes()
        } catch (e: Exception) {
            Logger.log(32768L, "Preferences", ActionRunner(file, e, 3))
            null
        }
    }
}

class LoadState {
    @Volatile var loaded = false
    fun markLoaded() { loaded = true }
}
