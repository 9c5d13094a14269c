/*
 * Bundles many unrelated adapters into one class, whose behavior is chosen by the integer kind and
 * the untyped state object given at construction. Each secondary constructor picks a kind and
 * builds or receives the matching state, such as a lock, byte reader, window, fragment manager,
 * audio renderer, engine provider, map or set. Every interface method casts state to the type it
 * needs, so a method works only on an instance built for that role, and on any other it throws
 * ClassCastException. Companion helpers build the starting states and parse rectangles from maps.
 */
package app.util

import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.Rect
import android.hardware.biometrics.BiometricManager
import android.hardware.biometrics.BiometricPrompt
import android.os.Build
import android.util.Log
import android.util.SparseArray
import android.view.SurfaceView
import android.view.View
import android.view.Window

import androidx.fragment.app.FragmentActivity
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.datastore.preferences.protobuf.ByteString
import androidx.profileinstaller.ProfileInstallReceiver

import audio.AudioRenderer
import audio.DispatcherTask

import biometric.AuthAvailability
import biometric.HelpDialog
import biometric.PromptFragment
import biometric.PromptSettings
import biometric.PromptViewModel
import biometric.ShowPromptTask

import bridge.FlutterHost

import buffers.ArrayQueue

import builders.ConfigBuilder

import com.nakedwines.nakedwinesusa.R

import compat.AuthInjector

import compose.ComposeDrawing

import wireframe.RootFrame
import wireframe.WireframeBuilder

import credential.CredentialCrypto

import crypto.EngineFactory

import inject.InstanceProvider

import drawing.CanvasPool
import drawing.ComposeDrawCallback
import drawing.ViewDrawer

import extractor.InputSource

import flutterviews.FlutterNode
import flutterviews.FlutterSkeleton

import font.FontResult

import format.MetadataEntries
import format.MimeTypeUtil
import format.TrackFormat

import id3.TagDecoder

import ids.ViewIds

import imaging.ImageCapabilities
import imaging.RendererCapabilities

import insets.LegacyBuilder
import insets.ModernBuilder

import java.io.EOFException
import java.io.IOException
import java.security.NoSuchAlgorithmException
import java.security.Security
import java.util.Arrays
import java.util.Collections
import java.util.WeakHashMap
import java.util.concurrent.Executor
import java.util.concurrent.ConcurrentLinkedQueue

import javax.crypto.NoSuchPaddingException

import keyaccess.SecretKeyAccess

import keybytes.Bytes

import kotlin.jvm.internal.Ref

import loading.ErrorThrower

import media.AudioSinkListener

import mediautil.ByteReader
import mediautil.Logger
import mediautil.Platform

import metadata.FramePredicate

import profile.DiagnosticsCallback

import profiling.ProfileLog

import recording.ColorValue
import recording.Dimensions
import recording.ElementListener
import recording.Lock
import recording.MainThread
import recording.ViewCapturer

import utils.ViewUtils

import com.google.android.datatransport.runtime.scheduling.jobscheduling.SchedulerConfig.Flag
import scheduling.PriorityConfig

import security.EngineProvider

import source.ChunkStream

import support.Builder

import tasks.DrawTask

import com.google.android.datatransport.runtime.time.Clock

import com.google.android.datatransport.Priority

import typeface.FontStyleReader

import window.WindowCallbackAccessor

import wireframe.DrawContext
import wireframe.Skeleton
import wireframe.WireframeView

/**
 * Both fields are public and mutable. Reassigning state to an object of another type breaks every
 * later cast that relies on the kind.
 */
class BiometricHolder(@JvmField var kind: Int, @JvmField var state: Any?) :
    AudioSinkListener,
    Observer<CharSequence?>,
    FontStyleReader,
    DiagnosticsCallback,
    ErrorThrower,
    WindowCallbackAccessor,
    ImageCapabilities,
    ViewCapturer,
    ViewDrawer,
    ElementListener<Skeleton>,
    InstanceProvider,
    EngineFactory {
    companion object {
        /**
         * Volatile, so a write on one thread is visible to reads on others. This class itself
         * never assigns it.
         */
        @Volatile
        @JvmField
        var instance: BiometricHolder? = null

        /**
         * Maps a kind to a fresh state object. Any kind without a case, including unknown values,
         * gets an empty HashSet, which is what snapshot expects. Kind 23 starts with a null state.
         */
        private fun initState(kind: Int): Any? {
            return when (kind) {
                11 -> FramePredicate(12)
                21 -> Paint().apply { xfermode = PorterDuffXfermode(PorterDuff.Mode.DST_OVER) }
                23 -> null
                27 -> HashMap<Any?, Any?>()
                13 -> androidx.datastore.preferences.protobuf.h_2(0)
                14 -> ByteReader(10)
                17 -> WeakHashMap<Any?, Any?>()
                18 -> ConcurrentLinkedQueue<Any?>()
                else -> HashSet<Any?>()
            }
        }

        /**
         * Kind 20 reads the view's mWindow field by reflection, and the !! throws if it is null.
         * The window then backs getCallback and setCallback. Every other kind gets an insets
         * builder chosen by API level: ModernBuilder on R (API 30) and above, LegacyBuilder below.
         */
        private fun initStateForView(view: View, kind: Int): Any? {
            return if (kind == 20) {
                ViewUtils.readField("mWindow", view)!! as Window
            } else {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    ModernBuilder()
                } else {
                    LegacyBuilder()
                }
            }
        }

        /**
         * All three arguments are checked before the activity is touched. Executor and callback go
         * into the activity-scoped PromptViewModel, where the prompt fragment can read them. A
         * later instance for the same activity overwrites both. The returned fragment manager
         * becomes the state that authenticate uses.
         */
        private fun initAuth(activity: FragmentActivity?, executor: Executor?, callback: BiometricPrompt.AuthenticationCallback?): Any? {
            requireNotNull(activity) { "FragmentActivity must not be null." }
            requireNotNull(executor) { "Executor must not be null." }
            requireNotNull(callback) { "AuthenticationCallback must not be null." }
            val supportFragmentManager = activity.supportFragmentManager
            val viewModel = ViewModelProvider(activity).get(PromptViewModel::class.java)
            viewModel.executor = executor
            viewModel.callback = callback
            return supportFragmentManager
        }

        @JvmStatic
        fun fromBytes(bytes: ByteArray?, access: SecretKeyAccess?): BiometricHolder {
            // The access argument is only checked for null. The bytes are copied into a Bytes
            // holder under kind 29, which the size property then reports.
            if (access == null) {
                throw NullPointerException("SecretKeyAccess required")
            }
            return BiometricHolder(29, Bytes.copyFrom(bytes))
        }

        @JvmStatic
        fun rectFromMap(map: HashMap<String?, Any?>): Rect {
            val x = Dimensions.roundToPx((map["left"] as Double).toFloat())
            val y = Dimensions.roundToPx((map["top"] as Double).toFloat())
            val width = Dimensions.roundToPx((map["width"] as Double).toFloat())
            val height = Dimensions.roundToPx((map["height"] as Double).toFloat())
            return Rect(x, y, x + width, y + height)
        }

    }

    /**
     * Builds an unlocked kind 19 lock instance.
     */
    constructor() : this(false)

    constructor(variant: Int) : this(10, ArrayQueue(5))

    constructor(kind: Int, variant: Int) : this(kind, initState(kind))

    /**
     * State comes from initStateForView. Kind 20 is the role that getCallback and setCallback
     * need.
     */
    constructor(view: View, kind: Int) : this(kind, initStateForView(view, kind))

    /**
     * Kind 3. Its state is the fragment manager returned by initAuth, and authenticate requires
     * that.
     */
    constructor(activity: FragmentActivity?, executor: Executor?, callback: BiometricPrompt.AuthenticationCallback?) :
        this(3, initAuth(activity, executor, callback))

    constructor(renderer: AudioRenderer) : this(8, renderer)

    constructor(engineProvider: EngineProvider) : this(28, engineProvider)

    /**
     * Wraps a Lock whose count starts at 0. Passing true sets the count to 1 at once, so toString
     * reports it locked until unlock resets it.
     */
    constructor(locked: Boolean) : this(19, Lock(0)) {
        if (locked) {
            lock()
        }
    }

    /**
     * The loader is asked to rethrow its pending error first. Then any fatal error recorded on the
     * stream is thrown. A stream with neither error returns normally.
     */
    override fun maybeThrowError() {
        (state as ChunkStream).loader.maybeThrowError()
        val fatalError = (state as ChunkStream).fatalError
        fatalError?.let {
            throw fatalError
        }
    }

    /**
     * Draws the given [view] into [bitmap].
     */
    override fun drawView(view: View, context: DrawContext, node: WireframeView, bitmap: Bitmap) {
        // Clearing to transparent first stops pixels from an earlier draw into a reused bitmap
        // from showing through.
        bitmap.eraseColor(Color.TRANSPARENT)
        // The canvas is borrowed from CanvasPool and handed back at the end of this method.
        val c = CanvasPool.obtain().apply { setBitmap(bitmap) }
        val fallback = Ref.BooleanRef()
        // DrawTask receives the fallback flag. When the flag is set after the task, the view is
        // drawn again through ComposeDrawing instead.
        MainThread.run(DrawTask(fallback, view, c, 2))

        if (fallback.element) {
            val lock = Lock(0)
            ComposeDrawing.draw(view, ComposeDrawCallback(context, lock, c, this))
            // Blocks until the Compose draw callback releases the lock, so the canvas goes back to
            // the pool only after that drawing is done.
            lock.await()
        }

        CanvasPool.release(c)
    }

    /**
     * Valid only for kind 20, whose state is the view's window.
     */
    override fun getCallback(): Window.Callback? {
        return (state as Window).callback
    }

    /**
     * Works only when state is a fragment manager (kind 3). A null manager, or one whose state is
     * already saved, just logs an error and shows no prompt.
     */
    fun authenticate(promptSettings: PromptSettings?) {
        if (promptSettings == null) {
            throw IllegalArgumentException("PromptInfo cannot be null.")
        }
        val fragmentManager = state as FragmentManager?
        val message: String
        if (fragmentManager == null) {
            message = "Unable to start authentication. Client fragment manager was null."
        } else {
            if (!fragmentManager.isStateSaved()) {
                // An existing prompt fragment is found by tag and reused, so repeated calls share
                // one fragment and view model. Otherwise a new one is added.
                var fragment = fragmentManager.findFragmentByTag("androidx.biometric.BiometricFragment") as PromptFragment?
                if (fragment == null) {
                    fragment = PromptFragment()
                    val transaction = fragmentManager.beginTransaction()
                    transaction.add(0, fragment, "androidx.biometric.BiometricFragment")
                    // Committing and then executing pending transactions attaches the fragment
                    // synchronously, so its activity and view model can be read on the next lines.
                    transaction.commitAllowingStateLoss()
                    fragmentManager.executePendingTransactions()
                }
                val activity = fragment.activity
                if (activity == null) {
                    Log.e("BiometricFragment", "Not launching prompt. Client activity was null.")
                    return
                }
                val viewModel = fragment.viewModel
                viewModel.promptSettings = promptSettings
                var authenticators = promptSettings.allowedAuthenticators
                // Zero means no authenticators were set. Allowing device credentials selects the
                // fixed value 33023; otherwise BIOMETRIC_WEAK is used.
                if (authenticators == 0) {
                    authenticators = if (promptSettings.deviceCredentialAllowed) 33023 else BiometricManager.Authenticators.BIOMETRIC_WEAK
                }
                val sdkInt = Build.VERSION.SDK_INT
                // A crypto object is created only on API 23 to 29 and only when authenticators is
                // exactly BIOMETRIC_STRONG.
                viewModel.cryptoObject =
                    if (sdkInt >= Build.VERSION_CODES.M && sdkInt < Build.VERSION_CODES.R && authenticators == BiometricManager.Authenticators.BIOMETRIC_STRONG) CredentialCrypto.createCryptoObject() else null
                // Only a device credential prompt gets negative button text. Any other prompt has
                // it cleared to null.
                fragment.viewModel.negativeButtonText =
                    if (fragment.isDeviceCredentialPrompt()) fragment.getString(R.string.confirm_device_credential_password) else null
                // A device credential prompt switches to credential confirmation when
                // canAuthenticate(BIOMETRIC_WEAK) reports anything other than success.
                if (fragment.isDeviceCredentialPrompt() &&
                    AuthAvailability(AuthInjector(activity, 1)).canAuthenticate(BiometricManager.Authenticators.BIOMETRIC_WEAK) != BiometricManager.BIOMETRIC_SUCCESS
                ) {
                    fragment.viewModel.usingCredentialFallback = true
                    fragment.showCredentialConfirmation()
                    return
                }
                // When the view model asks for a delay, ShowPromptTask shows the prompt 600 ms
                // later instead of now.
                if (fragment.viewModel.delayingPrompt) {
                    fragment.handler.postDelayed(ShowPromptTask(fragment), 600L)
                    return
                }
                fragment.showBiometricPrompt()
                return
            }
            message = "Unable to start authentication. Called after onSaveInstanceState()."
        }
        Log.e("BiometricPromptCompat", message)
    }

    /**
     * Synchronizes on the set itself while wrapping it. The result is a read-only view of the live
     * set, not a copy, so later changes to state show through it. It is usable only for kinds
     * whose state is a Set.
     */
    fun snapshot(): Set<*> {
        synchronized(state as Set<*>) {
            return Collections.unmodifiableSet(state as Set<*>)
        }
    }

    /**
     * Only kind 19 has custom text. The count is read under the lock's monitor, so the value
     * agrees with concurrent lock and unlock calls, and a count above zero means locked.
     */
    override fun toString(): String = when (kind) {
        19 -> {
            val lock = state as Lock
            val locked = synchronized(lock.monitor) { lock.count > 0 }
            "Lock(isLocked: $locked)"
        }
        else -> super.toString()
    }

    /**
     * Kind 7 reads a ByteString. Every other kind assumes a Bytes holder, such as the one
     * fromBytes builds for kind 29.
     */
    val size: Int get() = when (kind) {
        7 -> (state as ByteString).size()
        else -> (state as Bytes).data.size
    }

    /**
     * Sets the count to 1 instead of incrementing it, so two lock calls followed by one unlock
     * leave it unlocked.
     */
    fun lock() {
        (state as Lock).setState(1)
    }

    fun unlock() {
        (state as Lock).setState(0)
    }

    /**
     * Delegates to Lock.await on the kind 19 state.
     */
    fun waitForUnlock() {
        (state as Lock).await()
    }

    /**
     * The error is logged first and then posted to the renderer's event dispatcher through its
     * handler. If the dispatcher has no handler, the error is only logged.
     */
    fun onAudioSinkError(error: Exception) {
        Logger.error("MediaCodecAudioRenderer", "Audio sink error", error)
        val dispatcher = (state as AudioRenderer).eventDispatcher
        val handler = dispatcher.handler
        handler?.post(DispatcherTask(dispatcher, error, 1))
    }

    /**
     * Peeks all consecutive ID3 tags at the start of [input], decoding only the first one, and
     * leaves the peek position just behind them.
     */
    @Throws(IOException::class)
    fun peekId3Metadata(input: InputSource, predicate: FramePredicate?): MetadataEntries? {
        // Only the first tag is decoded into metadata. peekedBytes sums the sizes of all tags
        // found.
        var metadata: MetadataEntries? = null
        var peekedBytes = 0
        while (true) {
            val reader = state as ByteReader
            try {
                // An input shorter than a 10-byte header ends the scan quietly.
                input.peekFully(reader.data, 0, 10)
            } catch (e: EOFException) {
                break
            }
            reader.setPosition(0)
            // Stops at the first header whose leading three bytes do not match the fixed tag
            // marker.
            if (reader.readUnsignedInt24() != 4801587) {
                break
            }
            // Skips the version and flags bytes, leaving the synch-safe size of the frames that
            // follow the header.
            reader.skipBytes(3)
            val framesLength = reader.readSynchSafeInt()
            // The total tag size adds the 10-byte header. For example, a frames size of 100 gives
            // tagLength 110, and peekedBytes grows by 110.
            val tagLength = framesLength + 10
            if (metadata == null) {
                // The already-read header is copied to the front so the decoder gets the complete
                // tag, header included.
                val tagData = ByteArray(tagLength)
                System.arraycopy(reader.data, 0, tagData, 0, 10)
                input.peekFully(tagData, 10, framesLength)
                metadata = TagDecoder(predicate).decode(tagLength, tagData)
            } else {
                input.advancePeek(framesLength)
            }
            peekedBytes += tagLength
        }
        // Resetting and then advancing by the summed sizes leaves the peek position just after the
        // last tag, whatever the final probe read.
        input.resetPeek()
        input.advancePeek(peekedBytes)
        return metadata
    }

    /**
     * Adds the element to the last frame while a frame is open. Otherwise it starts a new
     * JetpackComposeElement frame with an empty Rect and marks it open.
     */
    override fun onAdded(element: Skeleton) {
        val tracker = state as WireframeBuilder
        var rootComp = tracker.frames.lastOrNull()
        if (rootComp == null || !tracker.elementOpen) {
            val view = WireframeView(
                "",
                "JetpackComposeElement",
                Rect(),
                null,
                "JetpackComposeElement",
                false,
                null,
                1.0f,
                ArrayList<Any?>(),
                null,
                ArrayList<Any?>(),
                "",
                true,
                false,
                null,
            )
            rootComp = RootFrame(view)
            tracker.frames.add(rootComp)
            tracker.elementOpen = true
        }

        // An empty Rect unions to the element's rect. After that the bounds only grow: (0,0,10,10)
        // joined with (5,5,20,20) becomes (0,0,20,20).
        rootComp.node.bounds.union(element.rect)
        (rootComp.node.skeletons as MutableList<Skeleton>).add(element)
    }

    /**
     * Removing an element leaves the frame's skeletons and bounds unchanged.
     */
    override fun onRemoved(element: Skeleton) {
    }

    /** Builds the per-priority scheduling configuration. */
    override fun get(): Any {
        // The clock comes from the wrapped InstanceProvider. It is checked only after all configs
        // are built.
        val clock = (state as InstanceProvider).get() as Clock?
        val configBuilder = ConfigBuilder(7, null)

        val defaultPriority = Priority.DEFAULT
        val defaultBuilder = Builder(15)
        val defaultFlags = Collections.emptySet<Flag>()
        if (defaultFlags == null) {
            throw NullPointerException("Null flags")
        }
        defaultBuilder.flags = defaultFlags
        // DEFAULT gets delta 30000 and HIGHEST gets 1000. VERY_LOW gets 86400000, and every
        // priority gets a max delay of 86400000.
        defaultBuilder.delta = 30000L
        defaultBuilder.maxAllowedDelay = 86400000L
        val defaultConfig = defaultBuilder.build()
        (configBuilder.values as MutableMap<Any?, Any?>)[defaultPriority] = defaultConfig

        val highestPriority = Priority.HIGHEST
        val highestBuilder = Builder(15)
        val highestFlags = Collections.emptySet<Flag>()
        if (highestFlags == null) {
            throw NullPointerException("Null flags")
        }
        highestBuilder.flags = highestFlags
        highestBuilder.delta = 1000L
        highestBuilder.maxAllowedDelay = 86400000L
        val highestConfig = highestBuilder.build()
        (configBuilder.values as MutableMap<Any?, Any?>)[highestPriority] = highestConfig

        val veryLowPriority = Priority.VERY_LOW
        val veryLowBuilder = Builder(15)
        val emptyFlags = Collections.emptySet<Flag>()
        if (emptyFlags == null) {
            throw NullPointerException("Null flags")
        }
        veryLowBuilder.flags = emptyFlags
        veryLowBuilder.delta = 86400000L
        veryLowBuilder.maxAllowedDelay = 86400000L
        // This DEVICE_IDLE set replaces the empty set assigned above, so VERY_LOW is built with
        // the idle flag.
        val idleFlags = Collections.unmodifiableSet(HashSet(Arrays.asList(Flag.DEVICE_IDLE)))
        if (idleFlags == null) {
            throw NullPointerException("Null flags")
        }
        veryLowBuilder.flags = idleFlags
        val veryLowConfig = veryLowBuilder.build()
        (configBuilder.values as MutableMap<Any?, Any?>)[veryLowPriority] = veryLowConfig

        configBuilder.clock = clock
        if (clock == null) {
            throw NullPointerException("missing required property: clock")
        }
        // Requires a config for every Priority value, so a new priority with no block here makes
        // this throw IllegalStateException.
        if (configBuilder.values.keys.size < Priority.values().size) {
            throw IllegalStateException("Not all priorities have been configured")
        }
        val configs = configBuilder.values
        // The builder gets a fresh map, so the map handed to PriorityConfig is no longer reachable
        // through the builder.
        configBuilder.values = HashMap<Any?, Any?>()
        val builtClock = configBuilder.clock as Clock
        return PriorityConfig(builtClock, configs)
    }

    override fun logCompressedDiagnostic() {
        Log.d("ProfileInstaller", "DIAGNOSTIC_PROFILE_IS_COMPRESSED")
    }

    override fun onResultReceived(code: Int, data: Any?) {
        // The result is forwarded to the shared diagnostics log first. Then the code is stored on
        // the kind's ProfileInstallReceiver state.
        ProfileLog.DIAGNOSTICS.onResultReceived(code, data)
        (state as ProfileInstallReceiver).resultCode = code
    }

    override fun onChanged(text: CharSequence?) {
        val dialog = state as HelpDialog
        // Cancels any pending reset before showing the new text, so the reset runs 2000 ms after
        // the latest change, not after the first one.
        dialog.handler.removeCallbacks(dialog.resetRunnable)
        dialog.helpView?.text = text
        dialog.handler.postDelayed(dialog.resetRunnable, 2000L)
    }

    @Throws(NoSuchAlgorithmException::class, NoSuchPaddingException::class)
    override fun getInstance(name: String): Any? {
        // Tries the two named security providers in order and skips any that are not installed.
        // The first provider whose create succeeds wins, and exceptions from failing providers are
        // caught.
        val providers =
            arrayOf("GmsCore_OpenSSL", "AndroidOpenSSL")
                .map { Security.getProvider(it) }
                .filterNotNull()

        var firstException: Exception? = null
        for (provider in providers) {
            try {
                return (state as EngineProvider).create(name, provider)
            } catch (e: Exception) {
                if (firstException == null) firstException = e
            }
        }

        // Otherwise, use the normal approach.
        return (state as EngineProvider).create(name, null)
    }

    override fun setCallback(callback: Window.Callback?) {
        (state as Window).callback = callback
    }

    override fun getWeight(font: Any?): Int {
        return (font as FontResult).weight
    }

    override fun isItalic(font: Any?): Boolean {
        return (font as FontResult).italic
    }

    /** Returns the decoding support flags for an image [format]. */
    fun supportsFormat(format: TrackFormat): Int {
        // A null or non-image MIME type gives capability 0. An image type gives 4 when it is
        // decodable on this API level and 1 otherwise. For example, image/avif gives 1 on API 33
        // and 4 on API 34, and image/heic needs API 26 (O).
        val mimeType = format.sampleMimeType
        if (mimeType != null && MimeTypeUtil.isImage(mimeType)) {
            val sdkInt = Platform.SDK_INT
            val supported = when (mimeType) {
                "image/avif" -> sdkInt >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE
                "image/heic", "image/heif" -> sdkInt >= Build.VERSION_CODES.O
                "image/jpeg", "image/webp", "image/bmp", "image/png" -> true
                else -> false
            }
            return if (supported) {
                RendererCapabilities.create(4, 0, 0, 0)
            } else {
                RendererCapabilities.create(1, 0, 0, 0)
            }
        }
        return RendererCapabilities.create(0, 0, 0, 0)
    }

    /**
     * Converts a view description received from Flutter into a [FlutterNode], recursing into its
     * children.
     */
    fun parseView(host: FlutterHost, map: HashMap<String?, Any?>, translucentParent: Boolean): FlutterNode {
        val skeletons = map["skeletons"] as List<*>?
        val children = map["children"] as List<*>?
        val rect = rectFromMap(map)
        val opacityValue = map["opacity"] as Double?
        val opacity = if (opacityValue != null) opacityValue.toFloat() else 1.0f
        val type = map["type"] as String
        val nativeViewId = map["nativeViewId"]
        var id: String? = null
        // For a native view, the id comes from the platform view found by reflection through the
        // host's engine and controller. Lookups are cached per host in the WeakHashMap state. A
        // null result is indistinguishable from a missing key there, so it is looked up again next
        // time.
        if (nativeViewId != null) {
            val platformViewsByHost = state as WeakHashMap<FlutterHost, SparseArray<*>?>
            var platformViews = platformViewsByHost[host]
            if (platformViews == null) {
                val flutterEngine = ViewUtils.readField("flutterEngine", host)
                val controller = if (flutterEngine != null) ViewUtils.readField("platformViewsController", flutterEngine) else null
                platformViews = if (controller != null) ViewUtils.readField("platformViews", controller) as SparseArray<*>? else null
                platformViewsByHost[host] = platformViews
            }
            if (platformViews != null) {
                val platformView = platformViews.get(nativeViewId as Int) as io.flutter.plugin.platform.PlatformView?
                val view = platformView?.view
                id = if (view != null) ViewIds.idOf(view) else null
            }
        }
        if (id == null) {
            // With no native view id found, the map's own id is used. It must then be a String, or
            // the cast throws.
            id = map["id"] as String
        }
        val sensitive = (map["isSensitive"] as Boolean?) ?: false
        val translucent = !(opacity == 1.0f && !translucentParent)
        val skeletonModels: ArrayList<FlutterSkeleton>?
        if (skeletons == null) {
            skeletonModels = null
        } else {
            skeletonModels = ArrayList()
            for (skeletonMap in skeletons as List<HashMap<String?, Any?>>) {
                val isText = (skeletonMap["isText"] as Boolean?) ?: false
                val skeletonOpacityValue = skeletonMap["opacity"] as Double?
                val skeletonOpacity = if (skeletonOpacityValue != null) skeletonOpacityValue.toFloat() else 1.0f
                // The skeleton's color must be a string that Color.parseColor accepts, or that
                // call throws.
                val parsedColor = Color.parseColor(skeletonMap["color"] as String)
                // The skeleton's opacity replaces the alpha channel of its color.
                val color = ((255 * skeletonOpacity).toInt().coerceAtMost(255) shl 24) or (0xffffff and parsedColor)
                val skeletonRect = rectFromMap(skeletonMap)
                // The last argument is true only when the skeleton's own opacity is 1.0 and the
                // node is not translucent.
                skeletonModels.add(FlutterSkeleton(isText, ColorValue(color), skeletonRect, skeletonOpacity == 1.0f && !translucent))
            }
        }
        val childTranslucent = opacity != 1.0f || translucentParent
        // Recurses depth-first, so each child list must hold maps of the same shape, and child
        // nodes keep their input order.
        val childNodes = children?.map { parseView(host, it as HashMap<String?, Any?>, childTranslucent) }
        return FlutterNode(id, type, rect, type, false, opacity, sensitive, skeletonModels, childNodes)
    }

    /**
     * Surface contents are not captured. The bitmap is only filled with black.
     */
    override fun drawSurface(view: SurfaceView, bitmap: Bitmap) {
        bitmap.eraseColor(Color.BLACK)
    }
}
