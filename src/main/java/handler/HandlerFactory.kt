package handler

import android.os.Build
import android.os.Handler
import android.os.Looper
import android.view.Choreographer

/**
 * Factory to get an async handler if the API allows it. Falls to synchronous handler otherwise
 */
object HandlerFactory {
    @Volatile
    private var choreographer: Choreographer? = null

    init {
        val mainHandler = runCatching { QueuelessHandler(createHandler(Looper.getMainLooper())) }.getOrNull()
    }

    /**
     * Uses Handler.createAsync on API 28 and above, otherwise the hidden constructor that takes
     * the async flag, and a plain handler when that constructor is missing.
     */
    @Suppress("BanUncheckedReflection")
    @JvmStatic
    fun createHandler(looper: Looper): Handler {
        return when {
            // createAsync is called by reflection here, and a failure on this path throws rather
            // than falling back.
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ->
                Handler::class.java.getDeclaredMethod("createAsync", Looper::class.java)
                    .invoke(null, looper) as Handler
            else -> {
                val constructor = try {
                    Handler::class.java.getDeclaredConstructor(
                        Looper::class.java,
                        Handler.Callback::class.java,
                        java.lang.Boolean.TYPE,
                    )
                } catch (e: NoSuchMethodException) {
                    // Without the hidden constructor, the returned handler is a plain synchronous
                    // one.
                    return Handler(looper)
                }
                // The arguments are the looper, no callback, and the async flag set to true.
                constructor.newInstance(looper, null, true)
            }
        }
    }
}
