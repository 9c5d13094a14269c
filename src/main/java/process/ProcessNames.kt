package process

import java.io.File

object ProcessNames {
    // The process name is /proc/self/cmdline up to its first NUL; null when it can't be read.
    @JvmStatic
    fun currentProcessName(): String? =
        runCatching { File("/proc/self/cmdline").readText().substringBefore('\u0000') }.getOrNull()?.ifEmpty { null }
}
