/*
 * Tests the BiometricHolder constructors, each of which wraps a different collaborator and exposes
 * the behaviour checked here. The areas covered are prompt display with device-credential
 * fallback, drawing views and surfaces into bitmaps, window callbacks, a blocking lock, and
 * posting audio-sink errors. The rest are ID3 peeking, per-priority scheduler config,
 * profile-install results, timed help text, crypto engine lookup, format support, Flutter view
 * parsing, set snapshots, key sizes and stream errors. Tests share three helpers: `idle` advances
 * the main looper clock, `logged` matches any message at a tag, and `start` builds a fully set-up
 * FragmentActivity.
 */
package app.util

import android.app.Activity
import android.app.KeyguardManager
import android.content.BroadcastReceiver
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.Rect
import android.hardware.biometrics.BiometricManager
import android.hardware.biometrics.BiometricPrompt
import android.os.Handler
import android.os.Looper
import android.view.SurfaceView
import android.view.View
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import androidx.profileinstaller.ProfileInstallReceiver
import audio.AudioRenderer
import audio.EventDispatcher
import biometric.HelpDialog
import biometric.PromptFragment
import biometric.PromptSettings
import bridge.FlutterHost
import clocks.TimeSource
import com.google.android.datatransport.Priority
import com.google.android.datatransport.runtime.scheduling.jobscheduling.SchedulerConfig.Flag
import extractor.InputSource
import flutterviews.FlutterNode
import flutterviews.FlutterSkeleton
import format.TrackFormat
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.platform.PlatformView
import java.io.EOFException
import java.io.IOException
import java.security.Provider
import java.security.Security
import java.time.Duration
import keyaccess.SecretKeyAccess
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowBiometricManager
import org.robolectric.shadows.ShadowBiometricPrompt
import org.robolectric.shadows.ShadowLog
import recording.ColorValue
import scheduling.ConfigValue
import scheduling.PriorityConfig
import source.ChunkStream
import wireframe.DrawContext
import wireframe.WireframeView

@RunWith(org.robolectric.RobolectricTestRunner::class)
class BiometricHolderTest {
    /**
     * The tag under which the prompt fragment is added to the activity.
     */
    private val tag = "androidx.biometric.BiometricFragment"
    /**
     * Runs each task inline, so authentication callbacks fire synchronously inside the test.
     */
    private val exec = java.util.concurrent.Executor { it.run() }
    private val cb = object : BiometricPrompt.AuthenticationCallback() {}
    /**
     * Moves the main looper clock forward by ms and runs every task due by then.
     */
    private fun idle(ms: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))
    private fun logged(tag: String, msg: String) = ShadowLog.getLogsForTag(tag).any { it.msg == msg }
    private fun start() = Robolectric.buildActivity(FragmentActivity::class.java).setup()

    @Test
    fun authenticateShowsPromptOnce() {
        val act = start().get()
        val holder = BiometricHolder(act, exec, cb)
        val settings = PromptSettings("Hi", 15, false)
        // Adds a PromptFragment holding these exact settings and shows the prompt.
        holder.authenticate(settings)
        val fragment = act.supportFragmentManager.findFragmentByTag(tag) as PromptFragment
        assertSame(settings, fragment.viewModel.promptSettings)
        assertNotNull(ShadowBiometricPrompt.getCurrentPrompt())
        ShadowBiometricPrompt.reset()
        // With delayingPrompt set, the second call reuses the existing fragment and shows nothing
        // at once; the prompt appears only after 600 ms of idling.
        fragment.viewModel.delayingPrompt = true
        holder.authenticate(settings)
        assertEquals(1, act.supportFragmentManager.fragments.size)
        assertNull(ShadowBiometricPrompt.getCurrentPrompt())
        idle(600)
        assertNotNull(ShadowBiometricPrompt.getCurrentPrompt())

        // Null settings and a null activity are both rejected with IllegalArgumentException.
        assertThrows(IllegalArgumentException::class.java) { holder.authenticate(null) }
        assertThrows(IllegalArgumentException::class.java) { BiometricHolder(null, exec, cb) }
    }

    @Test
    fun deviceCredentialFallsBackAndSavedStateRefuses() {
        val act = start().get()
        shadowOf(act.getSystemService(KeyguardManager::class.java)).setIsDeviceSecure(true)
        // No usable biometrics: the device credential is asked for instead.
        Shadow.extract<ShadowBiometricManager>(act.getSystemService(BiometricManager::class.java)).setCanAuthenticate(false)
        // Successes record the authentication type and errors record the negated code, so both
        // outcomes fit in one Int list.
        val got = ArrayList<Int>()
        val fallback = BiometricHolder(act, exec, object : BiometricPrompt.AuthenticationCallback() {
            override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult) { got.add(result.authenticationType) }
            override fun onAuthenticationError(code: Int, message: CharSequence) { got.add(-code) }
        })
        // The confirmation's result reaches the caller: confirmed, then cancelled.
        for (result in listOf(Activity.RESULT_OK, Activity.RESULT_CANCELED)) {
            fallback.authenticate(PromptSettings("Hi", 0, true))
            // Each call launches the credential confirmation screen. RESULT_OK becomes a success
            // of type DEVICE_CREDENTIAL, and RESULT_CANCELED becomes the user-cancelled error.
            val intent = shadowOf(act).nextStartedActivityForResult.intent
            assertEquals("android.app.action.CONFIRM_DEVICE_CREDENTIAL", intent.action)
            shadowOf(act).receiveResult(intent, result, null)
        }
        assertEquals(listOf(BiometricPrompt.AUTHENTICATION_RESULT_TYPE_DEVICE_CREDENTIAL, -BiometricPrompt.BIOMETRIC_ERROR_USER_CANCELED), got)
        val vm = (act.supportFragmentManager.findFragmentByTag(tag) as PromptFragment).viewModel
        // The fragment's model records the fallback and its negative button text.
        assertEquals("Use password", vm.negativeButtonText)
        assertTrue(vm.usingCredentialFallback)

        val c = start()
        val holder = BiometricHolder(c.get(), exec, cb)
        // Once the activity is stopped its state is saved, so authenticate adds no fragment and
        // only logs.
        c.pause().stop()
        holder.authenticate(PromptSettings("Hi", 15, false))
        assertNull(c.get().supportFragmentManager.findFragmentByTag(tag))
        assertTrue(logged("BiometricPromptCompat", "Unable to start authentication. Called after onSaveInstanceState()."))
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun drawsViewAndSurface() {
        val ctx = RuntimeEnvironment.getApplication()
        val node = WireframeView("", "", Rect(), null, null, false, null, 1f, null, null, null, null, false, false, null)
        // The pixel checks below show the bitmap's blue fill never survives drawView. A clean draw
        // leaves the corner transparent, and a failed first draw still leaves the view's red
        // through the fallback.
        val holder = BiometricHolder(0, 0)
        // The first software draw fails as with a hardware bitmap, so the Compose path draws it.
        for ((failFirst, color) in listOf(false to Color.TRANSPARENT, true to Color.RED)) {
            val view = object : View(ctx) {
                var fail = failFirst
                override fun draw(canvas: android.graphics.Canvas) {
                    if (fail) { fail = false; throw IllegalArgumentException("hardware bitmap") }
                    super.draw(canvas)
                }
            }
            view.setBackgroundColor(color)
            view.layout(0, 0, 10, 10)
            val bmp = Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.BLUE) }
            holder.drawView(view, object : DrawContext {}, node, bmp)
            assertEquals(color, bmp.getPixel(9, 9))
        }
        val bmp = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888)
        // Drawing an unattached SurfaceView leaves the bitmap black.
        holder.drawSurface(SurfaceView(ctx), bmp)
        assertEquals(Color.BLACK, bmp.getPixel(3, 3))
    }

    @Test
    fun windowCallbackAndLock() {
        val act = start().get()
        // Takes the callback of the view's window, which is the activity itself; setCallback(null)
        // clears it on the window. A view outside any window fails with a NullPointerException.
        val holder = BiometricHolder(act.window.decorView, 20)
        assertSame(act, holder.getCallback())
        holder.setCallback(null)
        assertNull(act.window.callback)
        assertThrows(NullPointerException::class.java) { BiometricHolder(View(act), 20) }

        // toString reports the lock state, and the no-argument constructor starts unlocked.
        assertEquals("Lock(isLocked: false)", BiometricHolder().toString())
        val lock = BiometricHolder(true)
        assertEquals("Lock(isLocked: true)", lock.toString())
        // waitForUnlock blocks while locked: the thread is still alive after 200 ms, and it ends
        // within 2 s of unlock.
        val t = Thread { lock.waitForUnlock() }.apply { start() }
        t.join(200)
        assertTrue(t.isAlive)
        lock.unlock()
        t.join(2000)
        assertFalse(t.isAlive)
        assertEquals("Lock(isLocked: false)", lock.toString())
    }

    @Test
    fun audioSinkErrorLoggedAndPosted() {
        val got = ArrayList<Exception>()
        val e = RuntimeException("sink")
        // The error is posted to the dispatcher's handler, so the listener sees nothing until the
        // looper idles; it is also logged.
        BiometricHolder(AudioRenderer(EventDispatcher(Handler(Looper.getMainLooper())) { got.add(it) })).onAudioSinkError(e)
        assertTrue(got.isEmpty())
        idle()
        assertEquals(listOf(e), got)
        assertTrue(logged("MediaCodecAudioRenderer", "Audio sink error"))
        // With a null handler the error is never delivered, so the count stays at 1.
        BiometricHolder(AudioRenderer(EventDispatcher(null) { got.add(it) })).onAudioSinkError(e)
        idle()
        assertEquals(1, got.size)
    }

    @Test
    fun peeksId3Tags() {
        // Peeks over a fixed array: reading past the end throws EOFException, advancePeek skips
        // without reading, and resetPeek rewinds to 0.
        class Source(val d: ByteArray) : InputSource {
            var peek = 0
            override fun peekFully(t: ByteArray, o: Int, n: Int) {
                if (peek + n > d.size) throw EOFException()
                System.arraycopy(d, peek, t, o, n)
                peek += n
            }
            override fun advancePeek(n: Int) { peek += n }
            override fun resetPeek() { peek = 0 }
        }
        // An ID3v2.4 frame header: a 4-byte id, a 4-byte size of 3 and two flag bytes, followed by
        // the 3-byte payload.
        val frame = "TIT2".toByteArray() + byteArrayOf(0, 0, 0, 3, 0, 0) + "abc".toByteArray()
        // The syncsafe tag size 0,0,2,1 is 2*128+1 = 257, so this tag is 10+257 = 267 bytes long.
        // The second tag's size of 10 makes it 20 bytes long.
        val first = "ID3".toByteArray() + byteArrayOf(4, 0, 0, 0, 0, 2, 1) + frame + ByteArray(257 - frame.size)
        val second = "ID3".toByteArray() + byteArrayOf(4, 0, 0, 0, 0, 0, 10) + ByteArray(10)
        val input = Source(first + second + "xyz".toByteArray())
        // Only the first tag carries a frame. Peeking stops after both tags, at 267+20 = 287, just
        // before "xyz".
        val entries = BiometricHolder(14, 0).peekId3Metadata(input, null)!!.entries
        assertEquals("TIT2", entries[0].first)
        assertEquals("abc", String(entries[0].second))
        assertEquals(287, input.peek)
        val short = Source(ByteArray(5))
        // Five bytes cannot hold a 10-byte header, so the result is null and the peek position is
        // rewound to 0.
        assertNull(BiometricHolder(14, 0).peekId3Metadata(short, null))
        assertEquals(0, short.peek)
    }

    @Test
    fun schedulerConfigPerPriority() {
        val day = 86400000L
        val values = mapOf(Priority.DEFAULT to ConfigValue(30000, day, emptySet()), Priority.HIGHEST to ConfigValue(1000, day, emptySet()),
            Priority.VERY_LOW to ConfigValue(day, day, setOf(Flag.DEVICE_IDLE)))
        // get() builds a PriorityConfig from the provider's clock and a fixed per-priority table.
        // A null clock is rejected with a message naming the property.
        assertEquals(PriorityConfig(TimeSource(0), values), BiometricHolder(0, object : inject.InstanceProvider { override fun get() = TimeSource(0) }).get())
        val e = assertThrows(NullPointerException::class.java) {
            BiometricHolder(0, object : inject.InstanceProvider { override fun get() = null }).get()
        }
        assertEquals("missing required property: clock", e.message)
    }

    @Test
    fun profileDiagnosticsAndHelpText() {
        val receiver = ProfileInstallReceiver()
        // Gives the receiver a pending result, so that setting its result code works outside a
        // real broadcast.
        receiver.setPendingResult(BroadcastReceiver.PendingResult(0, null, null, 0, true, false, null, 0, 0))
        val holder = BiometricHolder(0, receiver)
        // Result 1 becomes the receiver's result code and is logged under the name shown.
        holder.onResultReceived(1, null)
        assertEquals(1, receiver.resultCode)
        assertTrue(logged("ProfileInstaller", "RESULT_INSTALL_SUCCESS"))
        holder.logCompressedDiagnostic()
        assertTrue(logged("ProfileInstaller", "DIAGNOSTIC_PROFILE_IS_COMPRESSED"))

        val text = TextView(RuntimeEnvironment.getApplication())
        val help = BiometricHolder(0, HelpDialog(text))
        // Each change shows the text and schedules a clear 2000 ms later. The second change at
        // 1000 ms restarts that timer, so the text survives to 2999 ms and clears at 3000.
        help.onChanged("Touch sensor")
        assertEquals("Touch sensor", text.text.toString())
        idle(1000)
        help.onChanged("Again")
        idle(1999)
        assertEquals("Again", text.text.toString())
        idle(1)
        assertEquals("", text.text.toString())
    }

    @Test
    fun cryptoAndFormat() {
        var fail = false
        // The provider formats "name@provider". The holder uses AndroidOpenSSL once that provider
        // is installed, and falls back to a lookup without a provider when that attempt throws.
        val engines = BiometricHolder(security.EngineProvider { n, p ->
            if (p != null && fail) throw IllegalStateException() else "$n@${p?.name}"
        })
        assertEquals("AES@null", engines.getInstance("AES"))
        Security.addProvider(object : Provider("AndroidOpenSSL", "1", "") {})
        try {
            assertEquals("AES@AndroidOpenSSL", engines.getInstance("AES"))
            fail = true
            assertEquals("AES@null", engines.getInstance("AES"))
        } finally {
            Security.removeProvider("AndroidOpenSSL")
        }

        // supportsFormat gives 4 for PNG and AVIF, 1 for GIF, and 0 for video or a missing MIME
        // type.
        assertEquals(listOf(4, 4, 1, 0, 0), listOf("image/png", "image/avif", "image/gif", "video/mp4", null)
            .map { BiometricHolder(0, 0).supportsFormat(TrackFormat(it)) })
    }

    @Test
    fun parsesFlutterViews() {
        fun rect(l: Double, t: Double, w: Double, h: Double) = hashMapOf<String?, Any?>("left" to l, "top" to t, "width" to w, "height" to h)
        // Opacity 0.5 scales the red's alpha from 0xFF to 127.5, kept as 0x7F in the expected
        // ColorValue.
        val skeleton = rect(0.0, 0.0, 5.0, 5.0).apply { putAll(mapOf("color" to "#FF0000", "opacity" to 0.5, "isText" to true)) }
        val child = rect(1.0, 1.0, 2.0, 2.0).apply { putAll(mapOf("type" to "Box", "id" to "c", "nativeViewId" to 7)) }
        val map = rect(10.0, 20.0, 50.0, 30.0).apply {
            putAll(mapOf("type" to "Text", "id" to "n1", "opacity" to 0.5, "skeletons" to listOf(skeleton), "children" to listOf(child)))
        }
        val native = View(RuntimeEnvironment.getApplication())
        val host = FlutterHost(FlutterEngine())
        host.flutterEngine!!.platformViewsController.platformViews.put(7, object : PlatformView { override val view = native })
        // Width and height become right and bottom edges: 10+50 = 60 and 20+30 = 50. The child's
        // nativeViewId 7 resolves through the engine's platform views, so its id comes from the
        // native view rather than "c".
        val node = BiometricHolder(17, 0).parseView(host, map, false)
        val childNode = FlutterNode(ids.ViewIds.idOf(native), "Box", Rect(1, 1, 3, 3), "Box", false, 1f, false, null, null)
        val skel = FlutterSkeleton(true, ColorValue(0x7FFF0000), Rect(0, 0, 5, 5), false)
        assertEquals(FlutterNode("n1", "Text", Rect(10, 20, 60, 50), "Text", false, 0.5f, false, listOf(skel), listOf(childNode)), node)
        // A host without an engine cannot resolve the platform view, so the child keeps its own id
        // "c".
        assertEquals("c", BiometricHolder(17, 0).parseView(FlutterHost(), child, false).id)
    }

    @Test
    fun setSizesAndErrors() {
        val holder = BiometricHolder(0, 0)
        // The snapshot is a read-only live view: a later addition to the state shows through it,
        // while writing through it throws.
        val snapshot = holder.snapshot()
        (holder.state as HashSet<Any?>).add("a")
        assertTrue("a" in snapshot)
        assertThrows(UnsupportedOperationException::class.java) { (snapshot as MutableSet<Any?>).add("b") }

        // fromBytes keeps all three bytes, and a null access object is rejected.
        assertEquals(3, BiometricHolder.fromBytes(byteArrayOf(1, 2, 3), SecretKeyAccess()).size)
        assertThrows(NullPointerException::class.java) { BiometricHolder.fromBytes(byteArrayOf(1), null) }

        val stream = ChunkStream { throw IOException("a") }
        // maybeThrowError rethrows the stream's own IOException. It also throws a fatalError that
        // was set after construction.
        assertEquals("a", assertThrows(IOException::class.java) { BiometricHolder(0, stream).maybeThrowError() }.message)
        val ok = ChunkStream {}
        BiometricHolder(0, ok).maybeThrowError()
        ok.fatalError = IOException("b")
        assertEquals("b", assertThrows(IOException::class.java) { BiometricHolder(0, ok).maybeThrowError() }.message)
    }
}
