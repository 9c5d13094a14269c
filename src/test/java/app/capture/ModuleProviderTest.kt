/*
 * Robolectric tests of ModuleProvider, run against the global Recorder state. They cover capturing
 * view info and window frames, pruning and sorting capture rules, and submitting wireframes to the
 * sink, including the three-step screenshot cycle. They also cover finding native libraries in
 * APKs, reading JSON and files, handing out providers by id, and resolving dynamite module
 * versions. Each test sets globals through record or direct fields. reset puts every global back
 * after each test, so one test's leftovers never reach the next. The sent list records every
 * wireframe the sink receives, together with its flag.
 */
package app.capture

import android.app.Activity
import android.content.ContextWrapper
import android.content.pm.PackageInfo
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Rect
import android.os.Looper
import android.view.*
import android.widget.FrameLayout
import capture.ViewCaptureState
import clocks.TimeSource
import com.google.android.gms.chimera.container.DynamiteLoaderImpl
import com.google.android.gms.dynamite.DynamiteModule
import com.google.android.gms.dynamite.descriptors.com.google.android.gms.maps_dynamite.ModuleDescriptor
import core.NullValue
import dynamite.*
import executors.ExecutorWrapper
import info.ViewInfo
import logging.Logger
import metrics.CaptureStats
import model.*
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDisplay
import recorder.*
import recording.ColorValue
import registry.Features
import rules.CaptureRule
import screenshot.*
import stats.CaptureTimings
import toggles.Feature
import transport.*
import wireframe.ViewScanner
import java.io.*
import java.time.Duration
import java.util.zip.*

@RunWith(RobolectricTestRunner::class)
class ModuleProviderTest {
    private val app = RuntimeEnvironment.getApplication()
    // The snapshot and its cycle are shared objects reached through Recorder, so each test starts
    // from whatever reset left.
    private val snapshot = Recorder.snapshot
    private val cycle = snapshot.cycle
    // Each pair holds a wireframe and the flag the sink received with it. In the screenshot cycle,
    // the second step's wireframe arrives with true.
    private val sent = ArrayList<Pair<Wireframe, Boolean>>()

    @After
    fun reset() {
        // Recording is set on before the empty submit below and switched to NONE only after it.
        Recorder.mode = RecordingMode.WIREFRAME
        Recorder.context = null
        Recorder.sink = WireframeSink { _, _ -> }
        Recorder.listeners.clear()
        Recorder.maskProvider = null
        Recorder.screenshots.pendingViews.clear()
        snapshot.windows.clear(); snapshot.offsetApplied.clear(); snapshot.referenceWindow = null
        snapshot.offset.set(0, 0); snapshot.changed = false
        cycle.third = null
        ModuleProvider.submitWireframes() // with no windows: clears the counters, c and d, and frees the lock
        Recorder.mode = RecordingMode.NONE
        // Clearing goes through the observable list, so ModuleProvider hears of each removal;
        // rulesDirty is reset on its own.
        ViewScanner.rules.clear(); ViewScanner.rulesDirty = false
        Features.all.clear()
        TransportConfig.current = null
        // Restores the dynamite globals: no cached v2 choice, no loader class loader, API version
        // 3, no registered modules, and the module id that localModuleVersion changes.
        DynamiteLoader.useV2 = null
        DynamiteModule.DynamiteLoaderClassLoader.sClassLoader = null
        DynamiteLoaderImpl.apiVersion = 3; DynamiteLoaderImpl.modules.clear()
        ModuleDescriptor.MODULE_ID = "com.google.android.gms.maps_dynamite"
    }

    // A window named "w" with the given bounds and at most one overlay; the overlay list is null
    // when none is given.
    private fun window(l: Int, t: Int, r: Int, b: Int, overlay: Overlay? = null) =
        WindowNode("w", Rect(l, t, r, b), overlay?.let { listOf(it) }, emptyList(), null)

    // The widest possible rect, which a dim overlay carries until submitWireframes resizes it to
    // the screen.
    private fun sentinel() = Rect(Int.MIN_VALUE, Int.MIN_VALUE, Int.MAX_VALUE, Int.MAX_VALUE)

    // Turns recording on with the app context and a sink that appends each wireframe and flag to
    // sent.
    private fun record(mode: RecordingMode) {
        Recorder.mode = mode
        Recorder.context = app
        Recorder.sink = WireframeSink { wf, part -> sent.add(wf to part) }
    }

    @Test
    fun captureViewInfo() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val root = FrameLayout(activity)
        val button = android.widget.Button(activity).apply { id = android.R.id.button1 }
        root.addView(button, 100, 50)
        activity.setContentView(root)
        // Idling the main looper runs the pending layout, so getGlobalVisibleRect returns real
        // bounds.
        shadowOf(Looper.getMainLooper()).idle()
        val rect = Rect().also { button.getGlobalVisibleRect(it) }
        // With a target, the info holds the activity's simple class name, the target's visible
        // rect, its resource entry name and its simple class name.
        assertEquals(ViewInfo("Activity", rect, "button1", "Button"), ModuleProvider.captureViewInfo(root, button))
        val rootRect = Rect().also { root.getGlobalVisibleRect(it) }
        // With no target, the root's rect is used, the window name is empty and the id is "-".
        assertEquals(ViewInfo("", rootRect, "-", "FrameLayout"), ModuleProvider.captureViewInfo(root, null))
    }

    @Test
    fun captureViewFrameStoresReplacesAndDropsWindows() {
        val view = FrameLayout(app)
        // Before record is called nothing is stored, yet the call still returns true.
        assertTrue(ModuleProvider.captureViewFrame(view))
        assertTrue(snapshot.windows.isEmpty())

        record(RecordingMode.WIREFRAME_SCREENSHOT)
        // FLAG_DIM_BEHIND with dimAmount 0.5 becomes one black overlay whose alpha is 0.5 × 255 =
        // 127.5, truncated to 0x7F.
        view.layoutParams = WindowManager.LayoutParams().apply {
            flags = WindowManager.LayoutParams.FLAG_DIM_BEHIND; dimAmount = 0.5f
        }
        assertTrue(ModuleProvider.captureViewFrame(view))
        val w = snapshot.windows[view]!!
        assertEquals(listOf(Overlay(1, ColorValue(0x7F000000), 0, sentinel(), null, null, false)), w.overlays)
        // A view that was never laid out is stored with bounds open to Int.MAX_VALUE on the right
        // and bottom.
        assertEquals(Rect(0, 0, Int.MAX_VALUE, Int.MAX_VALUE), w.bounds)
        assertTrue(snapshot.changed)
        // Storing the window also marks the snapshot changed and counts one scan in CaptureStats.
        assertEquals(1, CaptureStats.scanCount)

        ModuleProvider.captureViewFrame(view)
        // After the second capture, exactly one pending entry exists, holding the view and its
        // window.
        assertEquals(listOf(PendingView(view, w)), Recorder.screenshots.pendingViews)

        // A GONE view loses its window, and the pending entry is replaced by one with a null
        // window.
        view.visibility = View.GONE
        assertTrue(ModuleProvider.captureViewFrame(view))
        assertNull(snapshot.windows[view])
        assertTrue(snapshot.changed)
        assertEquals(listOf(PendingView(view, null)), Recorder.screenshots.pendingViews)
    }

    @Test
    fun rulesArePrunedAndSortedOnceAfterOnAdded() {
        record(RecordingMode.WIREFRAME)
        val view = FrameLayout(app)
        // Clearing the rule's view reference makes it stale in the sense of RuleFilters.STALE.
        val stale = CaptureRule(View(app), 9, true).also { it.view.clear() }
        ViewScanner.rules.addAll(listOf(CaptureRule(view, 1, false), stale, CaptureRule(view, 5, true)))
        // Adding through the observable list marks the rules dirty.
        assertTrue(ViewScanner.rulesDirty)
        // The next capture drops the stale rule, sorts by priority with the highest first, and
        // clears the flag.
        ModuleProvider.captureViewFrame(view)
        assertFalse(ViewScanner.rulesDirty)
        assertEquals(listOf(5, 1), ViewScanner.rules.map { it.priority })
        assertNull(snapshot.windows[view]) // the priority-5 rule ignores it
        // The new priority-7 rule does not ignore the view and now comes first, ahead of the
        // ignoring priority-5 rule, so this time the window is stored.
        ViewScanner.rules.add(CaptureRule(view, 7, false))
        ModuleProvider.captureViewFrame(view)
        assertEquals(listOf(7, 5, 1), ViewScanner.rules.map { it.priority })
        assertNotNull(snapshot.windows[view])
        // A listener given an element that is not a CaptureRule fails with ClassCastException.
        assertThrows(ClassCastException::class.java) { ModuleProvider().onAdded("x") }
    }

    @Test
    fun updateDisplayRotation() {
        record(RecordingMode.WIREFRAME)
        snapshot.changed = true
        // With the display at ROTATION_90, the update stores rotation 3, clears changed and stamps
        // the current time.
        shadowOf(ShadowDisplay.getDefaultDisplay()).setRotation(Surface.ROTATION_90)
        ModuleProvider.updateDisplayRotation()
        assertEquals(3, snapshot.rotation)
        assertFalse(snapshot.changed)
        assertTrue(System.currentTimeMillis() - snapshot.timestamp < 5000)
    }

    @Test
    fun allEnabled() {
        // With no features registered allEnabled is true; one disabled feature makes it false.
        assertTrue(ModuleProvider.allEnabled())
        Features.all.addAll(listOf(Feature(true), Feature(false)))
        assertFalse(ModuleProvider.allEnabled())
    }

    @Test
    fun submitWireframesShiftsOnceAndReportsTimings() {
        record(RecordingMode.WIREFRAME)
        val timings = ArrayList<CaptureTimings>()
        Recorder.listeners.add(WireframeListener { _, t -> timings.add(t) })
        val dim = Overlay(1, ColorValue(0), 0, sentinel(), null, null, false)
        // The window spans (100,200)-(500,900), which is 400 by 700. Shifting it to the origin
        // gives (0,0,400,700) for the screen, the window and the dim overlay.
        val w = window(100, 200, 500, 900, dim)
        snapshot.windows[View(app)] = w
        snapshot.changed = true
        // 2,500,000 ns is reported as 2.5 ms, and the counter is zeroed once reported.
        CaptureStats.scanTimeNs = 2_500_000; CaptureStats.scanCount = 1
        ModuleProvider.submitWireframes()
        val screen = sent.single().first.screens.single()
        assertEquals(Rect(0, 0, 400, 700), screen.rect)
        assertEquals(listOf(w), screen.windows)
        assertEquals(Rect(0, 0, 400, 700), w.bounds)
        assertEquals(Rect(0, 0, 400, 700), dim.rect)
        // In wireframe-only mode the sink's flag is false.
        assertFalse(sent.single().second)
        assertEquals(2.5f, timings.single().scanMs)
        assertEquals(0L, CaptureStats.scanTimeNs)
        // A view drawn before its scan is drawn again on the recording canvas and counted.
        val drawn = object : View(app) {}.apply { layout(0, 0, 10, 10); draw(Canvas(Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888))) }
        ModuleProvider.captureViewFrame(drawn)
        ModuleProvider.submitWireframes()
        // A second submit must not shift the window again, so its bounds stay at the origin.
        assertEquals(Rect(0, 0, 400, 700), w.bounds)
        // The view drawn before its scan adds one to drawCount in the second report, while the
        // view capture count stays zero.
        assertEquals(1, timings[1].drawCount)
        assertEquals(0, ViewCaptureState.totalViewCaptureCount)
    }

    @Test
    fun submitWireframesRunsTheScreenshotCycle() {
        record(RecordingMode.WIREFRAME_SCREENSHOT)
        val lock = cycle.lock
        val thread = CaptureThread()
        // The CaptureThread keeps its task in pendingTask instead of running it, so the test
        // decides when the screenshot job runs.
        Recorder.screenshots.worker.thread = thread
        var masksAsked = 0
        // Counts mask requests and returns a single 2×2 mask rect.
        Recorder.maskProvider = MaskProvider { masksAsked++; listOf(Rect(0, 0, 2, 2)) }
        val view = View(app).apply { layout(0, 0, 10, 10) }
        val w = window(0, 0, 10, 10)
        snapshot.windows[view] = w
        Recorder.screenshots.pendingViews.add(PendingView(view, w))

        // First step: the wireframe that was sent becomes cycle.first and capturing starts.
        ModuleProvider.submitWireframes()
        assertSame(sent[0].first, cycle.first)
        assertTrue(Recorder.status.capturing)
        // Second step: the wireframe goes out with flag true and masks are asked for once. The
        // lock is taken and a task is handed to the thread.
        ModuleProvider.submitWireframes()
        assertSame(sent[1].first, cycle.second)
        assertTrue(sent[1].second)
        assertEquals(1, masksAsked)
        assertTrue(lock.isLocked)
        val task = thread.pendingTask!!
        // Third step: nothing new is sent, cycle.third is filled, capturing stops and the lock is
        // freed while the task is still pending.
        ModuleProvider.submitWireframes()
        assertEquals(2, sent.size)
        assertNotNull(cycle.third)
        assertFalse(Recorder.status.capturing)
        assertFalse(lock.isLocked)
        (task.first as Runnable).run()
        // Running the task yields exactly one screenshot.
        assertEquals(1, Recorder.screenshots.shots.size)

        // The job consumed the cycle, so a second one runs all three steps and draws again.
        assertNull(cycle.third)
        // The recapture queues the view again, so three submits run a full cycle. Two more
        // wireframes bring sent to 4.
        Recorder.screenshots.shots = emptyList()
        ModuleProvider.captureViewFrame(view)
        repeat(3) { ModuleProvider.submitWireframes() }
        (thread.pendingTask!!.first as Runnable).run()
        assertEquals(listOf(1, 4), listOf(Recorder.screenshots.shots.size, sent.size))
        assertFalse(Recorder.status.capturing || lock.isLocked || cycle.third != null)

        // A refused hand-off (no pending view) keeps the lock; the next cycle takes it without waiting.
        repeat(2) { ModuleProvider.submitWireframes() }
        // With no pending view after the refused hand-off, the lock stays held and cycle.first
        // stays null.
        assertTrue(lock.isLocked && cycle.first == null)
        ModuleProvider.captureViewFrame(view)
        repeat(2) { ModuleProvider.submitWireframes() }
        assertTrue(Recorder.status.capturing)
        // Removing every window makes the next submit abandon the cycle: first and second are
        // cleared and the lock is freed.
        snapshot.windows.clear()
        ModuleProvider.submitWireframes()
        assertNull(cycle.first); assertNull(cycle.second)
        assertFalse(lock.isLocked)
    }

    @Test
    fun nativeLibrariesInTheApks() {
        // A temporary APK holding empty libfoo.so entries for x86 and arm64-v8a.
        val zip = File.createTempFile("app", ".apk")
        ZipOutputStream(zip.outputStream()).use { out ->
            for (abi in listOf("x86", "arm64-v8a")) {
                out.putNextEntry(ZipEntry("lib/$abi/libfoo.so")); out.closeEntry()
            }
        }
        app.applicationInfo.sourceDir = zip.path
        assertArrayEquals(arrayOf(zip.path), ModuleProvider.getApkPaths(app))
        // ABIs are tried in order. mips has no entry, so the x86 entry is returned together with
        // its open zip file.
        val found = ModuleProvider.findLibrary(app, arrayOf("mips", "x86"), "libfoo.so", Logger)!!
        assertEquals(zip.path to "lib/x86/libfoo.so", found.first.name to found.second.name)
        // The caller owns the open zip file and must close it.
        ModuleProvider.closeQuietly(found.first)
        // findLibrary returns null when none of the listed ABIs holds the library.
        assertNull(ModuleProvider.findLibrary(app, arrayOf("mips"), "libfoo.so", Logger))
        assertEquals(setOf("x86", "arm64-v8a"), ModuleProvider.findLibraryAbis(app, "libfoo.so").toSet())
        // mapLibraryFileName adds the lib prefix and the .so suffix.
        assertEquals("libfoo.so", ModuleProvider.mapLibraryFileName("foo"))
        // Split APK paths follow the base path.
        app.applicationInfo.splitSourceDirs = arrayOf("split.apk")
        assertArrayEquals(arrayOf(zip.path, "split.apk"), ModuleProvider.getApkPaths(app))
        app.applicationInfo.splitSourceDirs = null
        // closeQuietly swallows an IOException thrown by close and accepts null.
        ModuleProvider.closeQuietly { throw IOException() }
        ModuleProvider.closeQuietly(null)
    }

    @Test
    fun fromJson() {
        val json = JSONObject("{\"a\":1,\"b\":null}")
        // Numbers become strings. A JSON null becomes NullValue.INSTANCE when the flag is true and
        // the string "null" otherwise.
        assertEquals(mapOf("a" to "1", "b" to NullValue.INSTANCE), ModuleProvider.fromJson(json, true).values)
        assertEquals(mapOf("a" to "1", "b" to "null"), ModuleProvider.fromJson(json, false).values)
    }

    @Test
    fun fileAccessAndFrameCallbacks() {
        val mp = ModuleProvider()
        val file = File.createTempFile("mpt", ".bin")
        mp.writeFile(file, byteArrayOf(1, 2, 3))
        assertArrayEquals(byteArrayOf(1, 2, 3), mp.readFile(file))
        // Reading a missing file throws IOException.
        assertThrows(IOException::class.java) { mp.readFile(File(file.path + ".missing")) }

        record(RecordingMode.WIREFRAME)
        snapshot.windows[View(app)] = window(0, 0, 10, 10)
        mp.onCreate(); mp.onStart(); mp.onResume()
        // A registered frame callback submits once within 20 ms of main looper time.
        mp.registerFrameCallback()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
        assertEquals(1, sent.size)
        // Unregistering right after registering cancels the callback, so nothing more is sent.
        mp.registerFrameCallback()
        mp.unregisterFrameCallback()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
        assertEquals(1, sent.size)
        mp.onPause(); mp.onStop(); mp.onDestroy()
    }

    @Test
    fun providersById() {
        // Provider 20 hands out a new executor wrapper on each get.
        val executors = ModuleProvider(20)
        assertTrue(executors.get() is ExecutorWrapper)
        assertNotSame(executors.get(), executors.get())
        assertEquals("com.google.android.datatransport.events", ModuleProvider(21).get())
        assertSame(TransportDefaults.DEFAULT, ModuleProvider(22).get())
        // Provider 23 returns TransportConfig.current and fails with NullPointerException while it
        // is null.
        assertThrows(NullPointerException::class.java) { ModuleProvider(23).get() }
        TransportConfig.current = "config"
        assertEquals("config", ModuleProvider(23).get())
        // Provider 24 gives TimeSource 1 and the no-argument provider gives TimeSource 0.
        assertEquals(TimeSource(1), ModuleProvider(24).get())
        assertEquals(TimeSource(0), ModuleProvider().get())
        // With two arguments, providerId comes out as 0 for (5, 0) and as 13 for (13, 7).
        assertEquals(0, ModuleProvider(5, 0).providerId)
        assertEquals(13, ModuleProvider(13, 7).providerId)
    }

    @Test
    fun localModuleVersion() {
        val mp = ModuleProvider()
        // The local version comes from the module descriptor found through the context: 7 here,
        // and 0 once MODULE_ID no longer matches.
        assertEquals(7, mp.getLocalModuleVersion(app))
        ModuleDescriptor.MODULE_ID = "other"
        assertEquals(0, mp.getLocalModuleVersion(app))
        // A context whose class loader cannot see the descriptor reports version 0.
        val noDescriptor = object : ContextWrapper(app) {
            override fun getApplicationContext() = this
            override fun getClassLoader(): ClassLoader = ClassLoader.getPlatformClassLoader()
        }
        assertEquals(0, mp.getLocalModuleVersion(noDescriptor))
    }

    @Test
    fun remoteModuleVersionThroughTheLoader() {
        val mp = ModuleProvider()
        // Without a loader class loader the remote version is 0 and no v2 choice is cached.
        assertEquals(0, mp.getRemoteModuleVersion(app, true))
        assertNull(DynamiteLoader.useV2)

        // With a class loader set but the services package not installed, the version is 0 and
        // useV2 is cached as false.
        DynamiteModule.DynamiteLoaderClassLoader.sClassLoader = ClassLoader.getSystemClassLoader()
        assertEquals(0, mp.getRemoteModuleVersion(app, true))
        assertEquals(false, DynamiteLoader.useV2)

        // Once the package is installed and the module is registered at 9, API versions 1 to 3 all
        // return 9.
        shadowOf(app.packageManager).installPackage(PackageInfo().apply { packageName = "com.google.android.gms" })
        DynamiteLoaderImpl.modules[DynamiteLoader.MODULE] = 9
        for (api in 1..3) {
            DynamiteLoaderImpl.apiVersion = api
            assertEquals(9, mp.getRemoteModuleVersion(app, true))
        }
        DynamiteLoaderImpl.modules.clear()
        // With no modules registered, the version is 0 even when remote is not preferred.
        assertEquals(0, mp.getRemoteModuleVersion(app, false))
    }

    @Test
    fun resolveModuleVersionPrefersRemote() {
        fun versions(remote: Int, local: Int) = object : ModuleVersions {
            override fun getLocalModuleVersion(context: android.content.Context) = local
            override fun getRemoteModuleVersion(context: android.content.Context, preferRemote: Boolean) = remote
        }
        val mp = ModuleProvider()
        // A remote 5 wins, reporting local 0 and selection 1. Remote 0 with local 3 selects local
        // as −1. Both 0 give selection 0.
        mp.resolveModuleVersion(app, versions(5, 3)).run { assertEquals(listOf(5, 0, 1), listOf(remoteVersion, localVersion, selection)) }
        mp.resolveModuleVersion(app, versions(0, 3)).run { assertEquals(listOf(0, 3, -1), listOf(remoteVersion, localVersion, selection)) }
        mp.resolveModuleVersion(app, versions(0, 0)).run { assertEquals(0, selection) }
    }
}
