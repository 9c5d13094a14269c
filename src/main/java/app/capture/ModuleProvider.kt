/*
 * Turns on-screen windows into wireframes for the recorder and runs a three-step screenshot cycle.
 * It also finds native libraries inside the app's APKs, converts JSON objects into property bags,
 * reads and writes files, posts frame callbacks, hands out objects chosen by providerId, and
 * reports local and remote versions of the maps dynamite module. captureViewFrame scans one root
 * view into a WindowNode and stores it, keyed by view, in Recorder.snapshot.windows.
 * updateDisplayRotation stamps the snapshot's time and rotation. submitWireframes then clamps,
 * shifts and packs every stored window into a Wireframe. These steps share the Recorder snapshot,
 * the CaptureStats counters and the ViewScanner rule list, and onAdded marks that rule list for
 * re-sorting on the next scan.
 */
package app.capture

import android.content.Context
import android.database.Cursor
import android.graphics.Rect
import android.os.Build
import android.os.RemoteException
import android.util.Log
import android.view.Surface
import android.view.View
import android.view.WindowManager
import com.google.android.gms.dynamite.DynamiteModule
import callbacks.PrepareFrame
import checks.Checks
import clocks.TimeSource
import dalvik.system.DelegateLastClassLoader
import core.CaptureLifecycle
import recording.ColorValue
import recording.ElementListener
import core.FrameTicker
import core.NullValue
import core.PropertyBag
import dynamite.DynamiteLoader
import dynamite.LoaderCache
import dynamite.LoadingException
import dynamite.ModuleVersions
import dalvik.system.PathClassLoader
import effects.OverlayShifter
import executors.ExecutorWrapper
import helpers.CaptureHelpers
import info.ViewInfo
import inject.InstanceProvider
import java.io.Closeable
import java.io.File
import java.io.IOException
import java.util.Collections
import java.util.Enumeration
import java.util.concurrent.Executors
import java.util.regex.Matcher
import java.util.regex.Pattern
import java.util.zip.ZipEntry
import java.util.zip.ZipFile
import kotlin.jvm.internal.Ref
import utils.ViewUtils
import logging.Logger
import metrics.CaptureStats
import model.Overlay
import model.Screen
import model.Wireframe
import model.WindowNode
import naming.ViewNames
import com.google.android.gms.common.internal.Objects
import com.google.android.gms.common.internal.Preconditions
import org.json.JSONException
import org.json.JSONObject
import recorder.Recorder
import recorder.RecordingMode
import registry.Features
import rules.CaptureRule
import rules.PriorityComparator
import screenshot.CaptureJob
import screenshot.OffsetVisitor
import screenshot.PendingView
import screenshot.ViewMatcher
import stats.CaptureTimings
import storage.FileAccess
import transport.TransportConfig
import transport.TransportDefaults
import traversal.NodeWalker
import com.google.android.gms.dynamite.DynamiteModule.VersionPolicy.SelectionResult
import views.ViewLookup
import visitors.VisibilityVisitor
import wireframe.RuleFilters
import wireframe.ViewScanner
import com.google.android.gms.dynamic.ObjectWrapper

/**
 * providerId decides what get() returns. The default of 26 matches none of get()'s cases, so it
 * yields TimeSource(0).
 */
class ModuleProvider(@JvmField var providerId: Int = 26) : FileAccess, CaptureLifecycle, ElementListener<Any?>, InstanceProvider, ModuleVersions {

    /**
     * Keeps id only when it is in the listed set and stores 0 otherwise, so 9 stays 9 and 5
     * becomes 0. None of the accepted ids lies in 20..24, so get() on an instance built this way
     * always returns TimeSource(0).
     */
    constructor(id: Int, variant: Int) : this(
        when (id) {
            in arrayOf(2, 3, 6, 9, 10, 11, 13, 14, 15, 16, 17) -> id
            else -> 0
        }
    )

    companion object {
        // Describes targetView when it is given and rootView otherwise. The activity name becomes
        // "" when there is no target or no activity is found for it. The view name is "-" without
        // a target, else its resource name or, failing that, ViewNames.fallbackName.
        @JvmStatic
        fun captureViewInfo(rootView: View, targetView: View?): ViewInfo {
            val activity = targetView?.let { ViewLookup.findActivity(it) }
            var simpleName = activity?.javaClass?.simpleName
            if (simpleName == null) {
                simpleName = ""
            }
            val rect = Rect()
            if (targetView != null) {
                targetView.getGlobalVisibleRect(rect)
            } else {
                rootView.getGlobalVisibleRect(rect)
            }

            val viewName = if (targetView == null) "-" else ViewLookup.resourceName(targetView) ?: ViewNames.fallbackName(targetView)
            val viewClassName = (targetView ?: rootView).javaClass.simpleName
            return ViewInfo(simpleName, rect, viewName, viewClassName)
        }

        // Returns true at once when recording is off and leaves the stats untouched. Otherwise it
        // scans the view, stores or removes its window in the snapshot, and returns the flag left
        // by VisibilityVisitor. A window that is skipped also returns true.
        @JvmStatic
        fun captureViewFrame(view: View): Boolean {
            if (Recorder.mode == RecordingMode.NONE) return true
            val snapshot = Recorder.snapshot
            CaptureStats.scanCount++
            val startTime = System.nanoTime()
            val window: WindowNode? = try {
                // The rule list is re-filtered and re-sorted only after onAdded has set
                // rulesDirty. The flag is cleared first, so the work runs once per batch of
                // additions. Stale rules are dropped, and the rest are ordered by
                // PriorityComparator when more than one remains.
                if (ViewScanner.rulesDirty) {
                    ViewScanner.rulesDirty = false
                    val rules = ViewScanner.rules
                    rules.removeAll(RuleFilters.STALE)
                    if (rules.size > 1) {
                        val comparator = PriorityComparator(3)
                        if (rules.size > 1) {
                            Collections.sort(rules, comparator)
                        }
                    }
                }
                // A window that is hidden without a visibility override, fully transparent or
                // ignored by the scanner yields null, and a null window removes any entry stored
                // earlier for this view.
                if ((view.visibility != View.VISIBLE && !Checks.isVisibleOverride(view)) || view.alpha == 0.0f
                    || ViewScanner.isIgnored(view)
                ) {
                    null
                } else {
                    // The cast gives null for views whose params are not window params, and such
                    // views take the plain-bounds branch.
                    val windowParams = view.layoutParams as? WindowManager.LayoutParams
                    val overlays = ArrayList<Overlay>()
                    val location = ViewScanner.location
                    // The location array is shared through ViewScanner and overwritten on each
                    // call. For example, a 1080x600 view at screen position (0, 1320) gives
                    // viewRect (0, 1320, 1080, 1920).
                    view.getLocationOnScreen(location)
                    val viewRect = Rect(0, 0, view.width, view.height)
                    viewRect.offset(location[0], location[1])
                    val windowRect: Rect
                    if (windowParams != null
                        && (windowParams.flags and WindowManager.LayoutParams.FLAG_DIM_BEHIND) == WindowManager.LayoutParams.FLAG_DIM_BEHIND
                        && windowParams.dimAmount > 0.0f
                    ) {
                        // A window that dims what lies behind it gets an overlay reaching past its own bounds.
                        windowRect = Rect(location[0], location[1], Int.MAX_VALUE, Int.MAX_VALUE)
                        // The colour puts the dim amount in the alpha byte: 0.6 gives 153, that is
                        // 0x99000000. The MIN/MAX rect is a sentinel that submitWireframes
                        // replaces with the reference window's bounds. The last argument is true
                        // only when dimAmount is exactly 1.0.
                        val dimOverlay = Overlay(
                            1, ColorValue((windowParams.dimAmount * 255).toInt() shl 24), 0,
                            Rect(Int.MIN_VALUE, Int.MIN_VALUE, Int.MAX_VALUE, Int.MAX_VALUE),
                            null, null, windowParams.dimAmount == 1.0f
                        )
                        ViewUtils.addIfNotNull(dimOverlay, overlays)
                    } else {
                        windowRect = Rect(viewRect)
                    }
                    // The view's own screen rect is passed as both rects, with a scale of 1.0 on
                    // each axis.
                    val rootNode = ViewScanner.scan(view, viewRect, viewRect, 1.0f, 1.0f)
                    val windowName = ViewLookup.windowName(view)
                    val overlayList = if (overlays.isEmpty()) null else overlays
                    val nodes = listOf(rootNode)
                    val title = CaptureHelpers.windowTitle(view)
                    WindowNode(windowName, windowRect, overlayList, nodes, title)
                }
            } finally {
                CaptureStats.scanTimeNs += System.nanoTime() - startTime
            }

            // State changes only when the new window differs from the stored one by equality, so
            // rescanning an unchanged window leaves the changed flag alone.
            val windows = snapshot.windows
            val previous = windows[view]
            if (previous != window) {
                if (window != null) windows[view] = window else windows.remove(view)
                // When the replaced window was the reference for the shift, the offset is reset,
                // so the next submit picks a new reference from whichever window comes first.
                if (previous === snapshot.referenceWindow) {
                    snapshot.offset.set(0, 0)
                    snapshot.referenceWindow = null
                }
                val offsetApplied = snapshot.offsetApplied
                // Dropping the old node from offsetApplied leaves only nodes that are still stored
                // in that set.
                if (previous != null) offsetApplied.remove(previous)
                snapshot.changed = true
            }

            // In screenshot mode each view keeps one pending entry: any earlier entry matching
            // this view is replaced by one holding the new window, which may be null.
            if (Recorder.mode == RecordingMode.WIREFRAME_SCREENSHOT) {
                val pending = Recorder.screenshots.pendingViews
                pending.removeAll(ViewMatcher(view, 1))
                ViewUtils.addIfNotNull(PendingView(view, window), pending)
            }

            // A fresh flag starts true and only the visitor can clear it while it walks the
            // window's nodes.
            return if (window != null) {
                val visible = Ref.BooleanRef()
                visible.element = true
                NodeWalker.walk(window, VisibilityVisitor(visible, 0))
                visible.element
            } else {
                true
            }
        }

        @JvmStatic
        fun updateDisplayRotation() {
            if (Recorder.mode == RecordingMode.NONE) return
            val ctx = requireNotNull(Recorder.context)
            val snapshot = Recorder.snapshot
            snapshot.timestamp = System.currentTimeMillis()

            val wm = ctx.getSystemService(Context.WINDOW_SERVICE) as WindowManager
            val display = wm.defaultDisplay

            // Maps ROTATION_90 to 3, ROTATION_180 to 2 and ROTATION_270 to 4. ROTATION_0, and any
            // other value, gives 1.
            snapshot.rotation = when (display.rotation) {
                Surface.ROTATION_90 -> 3
                Surface.ROTATION_180 -> 2
                Surface.ROTATION_270 -> 4
                else -> 1
            }

            snapshot.changed = false
        }

        // Also returns true when Features.all is empty.
        @JvmStatic
        fun allEnabled(): Boolean = Features.all.all { it.enabled }

        @JvmStatic
        fun submitWireframes() {
            if (Recorder.mode == RecordingMode.NONE) return
            val snapshot = Recorder.snapshot

            val windowsByView = snapshot.windows
            // Copies the map into key/value pairs in the map's iteration order, with a single
            // entry becoming a one-element list. CaptureStats.valuesOf turns the pairs into the
            // window list, and its first element serves as the reference window.
            var entries: List<*> = emptyList<Any?>()
            if (windowsByView.size != 0) {
                val iterator = windowsByView.entries.iterator()
                if (iterator.hasNext()) {
                    val entry = iterator.next()
                    if (!iterator.hasNext()) {
                        entries = listOf(Pair(entry.key, entry.value))
                    } else {
                        val pairs = ArrayList<Any?>(windowsByView.size)
                        pairs.add(Pair(entry.key, entry.value))
                        do {
                            val next = iterator.next()
                            pairs.add(Pair(next.key, next.value))
                        } while (iterator.hasNext())
                        entries = pairs
                    }
                }
            }
            val windows: ArrayList<WindowNode> = CaptureStats.valuesOf(entries)
            val topWindow = windows.firstOrNull()
            var submitted = false
            if (topWindow != null) {
                // Bounds that open windows and overlays are clamped to.
                val reference: Rect
                // A first window that has not been shifted yet becomes the reference, and the
                // offset is set to move its top-left corner to the origin: bounds (0, 63, 1080,
                // 1920) give offset (0, -63). A window that was already shifted has its shifted
                // bounds moved back by the offset, so the clamping below uses screen coordinates.
                if (!snapshot.offsetApplied.contains(topWindow)) {
                    val bounds = topWindow.bounds
                    snapshot.offset.set(-bounds.left, -bounds.top)
                    snapshot.referenceWindow = topWindow
                    reference = topWindow.bounds
                } else {
                    val offset = snapshot.offset
                    if (offset.x != 0 || offset.y != 0) {
                        reference = Rect(topWindow.bounds)
                        reference.offset(-snapshot.offset.x, -snapshot.offset.y)
                    } else {
                        reference = topWindow.bounds
                    }
                }
                // Sentinel edges are replaced by the reference edges. A dim overlay spanning
                // MIN..MAX becomes exactly the reference rect, and a dimmed window's MAX right and
                // bottom end at the reference's edges. This runs before the shift below, so
                // clamped values get shifted along with the rest.
                for (window in windows) {
                    val overlays = window.overlays
                    if (overlays != null) {
                        for (index in 0 until overlays.size) {
                            val rect = overlays[index].rect
                            if (rect.left == Int.MIN_VALUE) rect.left = reference.left
                            if (rect.top == Int.MIN_VALUE) rect.top = reference.top
                            if (rect.right == Int.MAX_VALUE) rect.right = reference.right
                            if (rect.bottom == Int.MAX_VALUE) rect.bottom = reference.bottom
                        }
                    }
                    val bounds = window.bounds
                    if (bounds.left == Int.MIN_VALUE) bounds.left = reference.left
                    if (bounds.top == Int.MIN_VALUE) bounds.top = reference.top
                    if (bounds.right == Int.MAX_VALUE) bounds.right = reference.right
                    if (bounds.bottom == Int.MAX_VALUE) bounds.bottom = reference.bottom
                }
                val offset = snapshot.offset
                // Each window is shifted only once: after its bounds, overlays and nodes are moved
                // it goes into offsetApplied, and later submits skip it. A zero offset shifts
                // nothing and records nothing.
                if (offset.x != 0 || offset.y != 0) {
                    val shiftOverlay = OverlayShifter(8, snapshot)
                    for (index in 0 until windows.size) {
                        val window = windows[index]
                        if (!snapshot.offsetApplied.contains(window)) {
                            window.bounds.offset(snapshot.offset.x, snapshot.offset.y)
                            val overlays = window.overlays
                            if (overlays != null) {
                                for (overlayIndex in 0 until overlays.size) {
                                    shiftOverlay.invoke(overlays[overlayIndex])
                                }
                            }
                            NodeWalker.walk(window, OffsetVisitor(snapshot, shiftOverlay, 1))
                            snapshot.offsetApplied.add(window)
                        }
                    }
                }
            }

            // Nanosecond totals are divided by 1E06 to give milliseconds. Every counter is reset
            // afterwards, so each submit reports only the work done since the previous one.
            val stats = CaptureTimings(
                CaptureStats.scanTimeNs / 1E06f, CaptureStats.scanCount,
                CaptureStats.traversalTimeNs / 1E06f, CaptureStats.traversalCount,
                CaptureStats.drawTimeNs / 1E06f, CaptureStats.drawCount,
                CaptureStats.bitmapTimeNs / 1E06f, CaptureStats.bitmapCount,
                CaptureStats.skippedCount
            )
            CaptureStats.scanTimeNs = 0L
            CaptureStats.scanCount = 0
            CaptureStats.traversalTimeNs = 0L
            CaptureStats.traversalCount = 0
            CaptureStats.drawTimeNs = 0L
            CaptureStats.drawCount = 0
            CaptureStats.bitmapTimeNs = 0.0f
            CaptureStats.bitmapCount = 0
            CaptureStats.skippedCount = 0

            val timestamp = snapshot.timestamp
            val topBounds = windows.firstOrNull()?.bounds
            // The screen rect copies the first window's bounds after the shift, or is an empty
            // Rect when there are no windows.
            val screenRect = if (topBounds != null) Rect(topBounds) else Rect()
            val rotation = snapshot.rotation
            val screens = listOf(Screen("1", timestamp, screenRect, rotation, 1, windows))
            val wireframe = Wireframe(screens)
            val changed = snapshot.changed
            val cycle = snapshot.cycle

            // With no windows, capturing stops, the first and second wireframes are cleared and the
            // lock is released.
            if (screens.first().windows.isEmpty()) {
                Recorder.status.capturing = false
                cycle.first = null
                cycle.second = null
            } else {
                // The wireframe is not sent to the sink while second is set and third is still null,
                // that is, between handing off the screenshot job and storing the following wireframe.
                if (cycle.second == null || cycle.third != null) {
                    // The second argument is true only while first is set and third is still null.
                    Recorder.sink.submit(wireframe, cycle.first != null && cycle.third == null)
                }
                // Listeners are told about the wireframe only when a window was replaced or
                // removed since updateDisplayRotation last cleared the flag.
                if (changed) {
                    for (listener in Recorder.listeners) {
                        listener.onNewWireframe(wireframe, stats)
                    }
                }
                // In wireframe-only mode the cycle fields and the lock are left untouched.
                if (Recorder.mode == RecordingMode.WIREFRAME) {
                    return
                }
                // The first wireframe of a capture cycle is only stored in first, and the method
                // returns.
                if (cycle.first == null) {
                    Recorder.status.capturing = true
                    cycle.first = wireframe
                    return
                }
                // The second wireframe requests masks, is stored in second, takes the capture lock
                // and offers the job to the capture thread.
                if (cycle.second == null) {
                    val recorder = Recorder.screenshots
                    val maskProvider = Recorder.maskProvider
                    // Masks become null when no mask provider is set.
                    recorder.masks = maskProvider?.onScreenMasksRequested()
                    cycle.second = wireframe
                    // The lock is taken before the job is offered, so the capture thread never
                    // runs without it being held.
                    cycle.lock.acquireLock()
                    val worker = recorder.worker
                    val job = CaptureJob(recorder, 1)
                    val prepare = PrepareFrame(recorder, wireframe, 5)
                    val task = Pair(job, prepare)
                    val thread = worker.thread
                    // The task is handed over only when the thread is not both alive and working,
                    // and the prepare step returns true. It is then stored as pendingTask and
                    // notifyAll wakes whatever is waiting on the thread's lock.
                    synchronized(thread.lock) {
                        val busy = synchronized(thread.lock) { thread.isAlive && thread.working.get() }
                        if (!busy && task.second.invoke() as Boolean) {
                            thread.pendingTask = task
                            (thread.lock as Object).notifyAll()
                            submitted = true
                        }
                    }
                    // capturing reflects whether the job was actually handed over.
                    Recorder.status.capturing = submitted
                    // A job that was not handed over clears first and second, so the next submit
                    // starts the cycle again from the first step.
                    if (!submitted) {
                        cycle.first = null
                        cycle.second = null
                    }
                    return
                }
                // Once third is set, later wireframes change no state.
                if (cycle.third != null) {
                    return
                }
                // The third wireframe is stored in third and ends capturing. Only this path and the
                // no-windows path reach the lock release below.
                Recorder.status.capturing = false
                cycle.third = wireframe
            }
            cycle.lock.releaseLock()
        }

        @JvmStatic
        fun closeQuietly(closeable: Closeable?) {
            if (closeable != null) {
                try {
                    closeable.close()
                } catch (ignored: IOException) {
                }
            }
        }

        @JvmStatic
        fun getApkPaths(context: Context): Array<String> {
            val appInfo = context.applicationInfo
            val splitPaths = appInfo.splitSourceDirs
            if (splitPaths != null && splitPaths.isNotEmpty()) {
                return arrayOf(appInfo.sourceDir, *splitPaths)
            }
            // This is not a split apk context.
            return arrayOf(appInfo.sourceDir)
        }

        @JvmStatic
        fun mapLibraryFileName(nativeLib: String): String {
            return if (nativeLib.startsWith("lib") && nativeLib.endsWith(".so")) {
                nativeLib
            } else System.mapLibraryName(nativeLib)
        }

        @JvmStatic
        fun findLibrary(context: Context, abis: Array<String>, nativeLib: String, logger: Logger): Pair<ZipFile, ZipEntry>? {
            val apkPaths = getApkPaths(context)
            for (apkPath in apkPaths) {
                var apk: ZipFile? = null
                for (time in 0..4) {
                    try {
                        apk = ZipFile(File(apkPath), ZipFile.OPEN_READ)
                        break
                    } catch (e: IOException) {
                    }
                }
                if (apk == null) {
                    continue
                }
                for (time in 0..4) {
                    for (abi in abis) {
                        val entryName = ("lib" + File.separatorChar + abi
                                + File.separatorChar + nativeLib)
                        Logger.debug("Looking for %s in APK %s...", entryName, apkPath)
                        val entry = apk.getEntry(entryName)
                        if (entry != null) {
                            return Pair(apk, entry)
                        }
                    }
                }
                try {
                    apk.close()
                } catch (e: IOException) {
                }
            }
            return null
        }

        @JvmStatic
        @Throws(JSONException::class)
        fun fromJson(obj: JSONObject, useNullable: Boolean): PropertyBag {
            val head = PropertyBag(false)
            val keys = obj.keys()
            if (keys != null) {
                while (keys.hasNext()) {
                    val key = keys.next()
                    if (obj.isNull(key) && useNullable) {
                        head.values[key] = NullValue.INSTANCE
                        continue
                    }
                    head.put(key, obj.getString(key))
                }
            }

            return head
        }

        /**
         * Find architectures supported for a given library name.
         */
        @JvmStatic
        fun findLibraryAbis(context: Context, nativeLib: String): Array<String> {
            // Group 1 captures the single path segment between "lib/" and the library name, so
            // "lib/x86_64/libfoo.so" yields "x86_64".
            val pattern = Pattern.compile(
                "lib" +
                        File.separatorChar + "([^\\" + File.separatorChar + "]*)" + File.separatorChar + nativeLib)
            val apkPaths = getApkPaths(context)
            // A set, so an ABI found in several APKs is listed once; the order of the returned
            // array is whatever HashSet gives.
            val abis: MutableSet<String> = HashSet<String>()
            for (apkPath in apkPaths) {
                val apk: ZipFile = try {
                    ZipFile(File(apkPath), ZipFile.OPEN_READ)
                } catch (e: IOException) {
                    // An APK that cannot be opened is skipped instead of failing the whole search.
                    continue
                }
                val entries: Enumeration<out ZipEntry> = apk.entries()
                while (entries.hasMoreElements()) {
                    val matcher: Matcher = pattern.matcher(entries.nextElement().name)
                    if (matcher.matches()) {
                        abis.add(matcher.group(1))
                    }
                }
                apk.close()
            }
            return abis.toTypedArray()
        }
    }

    @Throws(IOException::class)
    override fun writeFile(file: File, bytes: ByteArray) {
        // Replaces any existing content of the file.
        file.writeBytes(bytes)
    }

    /**
     * Of the lifecycle callbacks, only frame-callback registration and unregistration do anything
     * in this class.
     */
    override fun onStart() {
    }

    override fun registerFrameCallback() {
        // Choreographer runs a posted frame callback once per post.
        FrameTicker.choreographer.postFrameCallback(FrameTicker.frameCallback)
    }

    override fun onStop() {
    }

    override fun onPause() {
    }

    override fun onResume() {
    }

    @Throws(IOException::class)
    override fun readFile(file: File): ByteArray {
        return file.readBytes()
    }

    /**
     * Builds a new object on every call except 21 and 22. 20 wraps a fresh single-thread executor.
     * 23 throws NullPointerException when TransportConfig.current is null. 24 returns
     * TimeSource(1), and every other id returns TimeSource(0).
     */
    override fun get(): Any? {
        return when (providerId) {
            20 -> Executors.newSingleThreadExecutor().let(::ExecutorWrapper)
            21 -> "com.google.android.datatransport.events"
            22 -> TransportDefaults.DEFAULT
            23 -> TransportConfig.current
                ?: throw NullPointerException("Cannot return null from a non-@Nullable @Provides method")
            24 -> TimeSource(1)
            else -> TimeSource(0)
        }
    }

    override fun unregisterFrameCallback() {
        FrameTicker.choreographer.removeFrameCallback(FrameTicker.frameCallback)
    }

    override fun onDestroy() {
    }

    /**
     * Loads the module descriptor class through the application's class loader and reads its
     * static fields by reflection. MODULE_VERSION is returned only when MODULE_ID equals the
     * maps_dynamite id. A missing class, a mismatched id or any other exception all give 0.
     */
    override fun getLocalModuleVersion(context: Context): Int {
        try {
            val moduleDescriptorClass = context.applicationContext.classLoader.loadClass(
                "com.google.android.gms.dynamite.descriptors.com.google.android.gms.maps_dynamite.ModuleDescriptor")
            val moduleIdField = moduleDescriptorClass.getDeclaredField("MODULE_ID")
            val moduleVersionField = moduleDescriptorClass.getDeclaredField(
                "MODULE_VERSION")
            if (Objects.equal(moduleIdField[null], "com.google.android.gms.maps_dynamite")) {
                return moduleVersionField.getInt(null)
            }
            Log.e("DynamiteModule", "Module descriptor id '" + moduleIdField[null]
                    + "' didn't match expected id 'com.google.android.gms.maps_dynamite'")
        } catch (e: ClassNotFoundException) {
            Log.w("DynamiteModule", "Local module descriptor class for com.google.android.gms.maps_dynamite not found.")
        } catch (e: Exception) {
            Log.e("DynamiteModule", "Failed to load module descriptor class: " + e.message)
        }
        return 0
    }

    override fun onCreate() {
    }

    /**
     * Decides once, under a lock on DynamiteLoader's class, whether the v2 loader is used, and
     * caches the answer in DynamiteLoader.useV2. It then asks either the v2 loader or the
     * IDynamite binder for the version. A failed lookup returns 0, and any Throwable is rethrown.
     */
    override fun getRemoteModuleVersion(context: Context, preferRemote: Boolean): Int {
        try {
            var useV2: Boolean? = null
            var version = 0
            synchronized(DynamiteLoader::class.java) {
                useV2 = DynamiteLoader.useV2
                if (useV2 == null) {
                    try {
                        val sClassLoaderField = context.applicationContext.classLoader
                            .loadClass(DynamiteModule.DynamiteLoaderClassLoader::class.java.name)
                            .getDeclaredField("sClassLoader")
                        // The state of sClassLoader drives the choice. The system class loader
                        // means v2 was ruled out earlier. Any other non-null loader is already
                        // installed and is checked, with a failed check ignored. Null means v2 has
                        // not been tried yet.
                        synchronized(sClassLoaderField.declaringClass) {
                            val v2ClassLoader = sClassLoaderField[null] as ClassLoader?
                            if (v2ClassLoader !== ClassLoader.getSystemClassLoader()) {
                                if (v2ClassLoader != null) {
                                    try {
                                        DynamiteLoader.checkClassLoader(v2ClassLoader)
                                    } catch (e: LoadingException) {
                                    }
                                    useV2 = true
                                } else {
                                    // Returns 0 without caching a decision, so a later call tries
                                    // again.
                                    if (!DynamiteLoader.isLoaderAvailable(context)) {
                                        return 0
                                    }
                                    if (!DynamiteLoader.v2Disabled) {
                                        if (!true.equals(null)) {
                                            try {
                                                // If the query reports an APK path, a cached or
                                                // newly built class loader for it is checked, stored
                                                // in sClassLoader, and useV2 is set to true. The
                                                // remote version is returned even when the path is
                                                // empty. A LoadingException falls through to the
                                                // system-loader fallback below.
                                                val remoteVersion = DynamiteLoader.queryRemoteVersion(context, preferRemote, true)
                                                val apkPath = DynamiteLoader.remoteApkPath
                                                if (apkPath != null && !apkPath.isEmpty()) {
                                                    var crossLoader = LoaderCache.cachedClassLoader()
                                                    if (crossLoader == null) {
                                                        // On API 29 and later the remote APK is loaded
                                                        // through a delegate-last loader; older releases use
                                                        // PathClassLoader. Both have the system class loader as
                                                        // parent.
                                                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                                                            val path = DynamiteLoader.remoteApkPath
                                                            Preconditions.checkNotNull(path)
                                                            crossLoader = DelegateLastClassLoader(path,
                                                                ClassLoader.getSystemClassLoader())
                                                        } else {
                                                            val path = DynamiteLoader.remoteApkPath
                                                            Preconditions.checkNotNull(path)
                                                            val systemClassLoader = ClassLoader.getSystemClassLoader()
                                                            crossLoader = PathClassLoader(path, systemClassLoader)
                                                        }
                                                    }
                                                    DynamiteLoader.checkClassLoader(crossLoader)
                                                    sClassLoaderField[null] = crossLoader
                                                    DynamiteLoader.useV2 = true
                                                }
                                                return remoteVersion
                                            } catch (e: LoadingException) {
                                            }
                                        }
                                    }
                                    // Storing the system class loader records that v2 is unusable,
                                    // so later calls in any process state take the else branch at
                                    // 630.
                                    sClassLoaderField[null] = ClassLoader.getSystemClassLoader()
                                    useV2 = false
                                }
                            } else {
                                useV2 = false
                            }
                        }
                    } catch (e: ClassNotFoundException) {
                        Log.w("DynamiteModule", "Failed to load module via V2: $e")
                        useV2 = false
                    } catch (e: IllegalAccessException) {
                        Log.w("DynamiteModule", "Failed to load module via V2: $e")
                        useV2 = false
                    } catch (e: NoSuchFieldException) {
                        Log.w("DynamiteModule", "Failed to load module via V2: $e")
                        useV2 = false
                    }
                    DynamiteLoader.useV2 = useV2
                }
            }
            if (useV2 == true) {
                // The v2 query passes false as its last argument, whereas the setup query above
                // passed true. A LoadingException is logged and leaves the version at 0.
                try {
                    version = DynamiteLoader.queryRemoteVersion(context, preferRemote, false)
                } catch (e: LoadingException) {
                    Log.w("DynamiteModule", "Failed to retrieve remote module version: " + e.message)
                }
            } else {
                val dynamiteLoader = DynamiteLoader.getLoader(context)
                if (dynamiteLoader != null) {
                    var cursor: Cursor? = null
                    var moduleVersion = 0
                    try {
                        // Transaction 6 returns the loader's API version. Versions below 3 fall
                        // back to transaction 5 (for version 2) or 3 (for older), each sent with
                        // the context binder, the module id and preferRemote as 1 or 0, and the
                        // int reply is returned directly.
                        val versionReply = dynamiteLoader.transact(dynamiteLoader.obtainData(), 6)
                        val loaderApiVersion = versionReply.readInt()
                        versionReply.recycle()
                        if (loaderApiVersion < 3) {
                            val legacyVersion: Int
                            if (loaderApiVersion == 2) {
                                Log.w("DynamiteModule",
                                    "IDynamite loader version = 2, no high precision latency measurement.")
                                val wrapper = ObjectWrapper.wrap(context)
                                val request = dynamiteLoader.obtainData()
                                request.writeStrongBinder(wrapper.asBinder())
                                request.writeString("com.google.android.gms.maps_dynamite")
                                request.writeInt(if (preferRemote) 1 else 0)
                                val reply = dynamiteLoader.transact(request, 5)
                                legacyVersion = reply.readInt()
                                reply.recycle()
                            } else {
                                Log.w("DynamiteModule",
                                    "IDynamite loader version < 2, falling back to getModuleVersion2")
                                val wrapper = ObjectWrapper.wrap(context)
                                val request = dynamiteLoader.obtainData()
                                request.writeStrongBinder(wrapper.asBinder())
                                request.writeString("com.google.android.gms.maps_dynamite")
                                request.writeInt(if (preferRemote) 1 else 0)
                                val reply = dynamiteLoader.transact(request, 3)
                                legacyVersion = reply.readInt()
                                reply.recycle()
                            }
                            return legacyVersion
                        }
                        // A cursor already held by the module state answers from its first column
                        // without a new query.
                        val state = DynamiteLoader.moduleState.get()
                        if (state != null) {
                            val cachedCursor = state.cursor
                            if (cachedCursor != null) {
                                return cachedCursor.getInt(0)
                            }
                        }
                        // The query takes the context, preferRemote and the recorded request start
                        // time. A null cursor or an empty one yields 0.
                        cursor = ObjectWrapper.unwrap<Cursor>(dynamiteLoader.queryForCursor(ObjectWrapper.wrap(context), preferRemote,
                            DynamiteLoader.requestStartTime.get()))
                        if (cursor == null || !cursor.moveToFirst()) {
                            Log.w("DynamiteModule", "Failed to retrieve remote module version.")
                            cursor?.close()
                            return version
                        }
                        moduleVersion = cursor.getInt(0)
                        // A positive version is kept by handing the cursor to a module state that
                        // has none. The local reference is then set to null, so the close below
                        // leaves it open for later reads.
                        if (moduleVersion > 0) {
                            val currentState = DynamiteLoader.moduleState.get()
                            if (currentState != null && currentState.cursor == null) {
                                // The module state keeps this cursor open.
                                currentState.cursor = cursor
                                cursor = null
                            }
                        }
                    } catch (e: RemoteException) {
                        Log.w("DynamiteModule", "Failed to retrieve remote module version: " + e.message)
                        cursor?.close()
                        return version
                    } catch (e: Throwable) {
                        cursor?.close()
                        throw e
                    }
                    cursor?.close()
                    version = moduleVersion
                }
            }
            return version
        } catch (e: Throwable) {
            try {
                Preconditions.checkNotNull(context)
            } catch (e1: Exception) {
                Log.e("CrashUtils", "Error adding exception to DropBox!", e1)
            }
            throw e
        }
    }

    override fun onAdded(element: Any?) {
        // Throws ClassCastException for anything that is not a CaptureRule. Setting rulesDirty
        // makes the next captureViewFrame re-filter and re-sort the rules.
        element as CaptureRule
        ViewScanner.rulesDirty = true
    }

    /**
     * Removing a rule does not set rulesDirty.
     */
    override fun onRemoved(element: Any?) {
    }

    /**
     * Prefers the remote module: the local descriptor is read only when the remote version is 0.
     * Selection becomes 1 for remote and -1 for local, and keeps the default 0 when
     * both report 0.
     */
    fun resolveModuleVersion(context: Context, moduleProvider: ModuleVersions): SelectionResult = SelectionResult().apply {
        // Queries the remote version with preferRemote set to true. For example, a remote version
        // of 0 and a local version of 5 leave remoteVersion 0, localVersion 5 and selection -1.
        remoteVersion = moduleProvider.getRemoteModuleVersion(context, true)
        if (remoteVersion != 0) {
            selection = 1
        } else {
            localVersion = moduleProvider.getLocalModuleVersion(context)
            if (localVersion != 0) {
                selection = -1
            }
        }
    }
}
