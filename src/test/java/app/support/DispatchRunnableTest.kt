/*
 * Drives DispatchRunnable, which takes two arguments and an integer id and, when run, performs the
 * action the id selects on those arguments. Each test builds real or stub collaborators, runs one
 * or more ids and checks the side effect on the arguments. Callbacks record into `seen`, a list
 * recreated for each test instance, and `logged` searches Robolectric's captured log for
 * error-level lines. The file-level Suppress lets the tests reach members that are otherwise not
 * visible from this module, such as fields on PlayerCore and the source classes.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package app.support

import analytics.ErrorEvent
import analytics.EventCollector
import analytics.TextEvent
import android.graphics.Bitmap
import android.graphics.Typeface
import android.graphics.drawable.BitmapDrawable
import android.net.Uri
import android.os.Looper
import android.os.Process
import android.os.StrictMode
import android.os.SystemClock
import android.view.View
import android.view.animation.AlphaAnimation
import android.widget.FrameLayout
import android.widget.ImageView
import androidx.activity.OnBackPressedDispatcher
import androidx.core.os.CancellationSignal
import androidx.fragment.app.DefaultSpecialEffectsController
import androidx.fragment.app.Fragment
import androidx.fragment.app.SpecialEffectsController.Operation
import androidx.fragment.app.strictmode.FragmentReuseViolation
import androidx.profileinstaller.ProfileInstallerInitializer
import com.braze.brazeplugin.BrazePlugin
import com.braze.configuration.BrazeConfigurationProvider
import com.braze.models.inappmessage.InAppMessageFull
import com.braze.ui.inappmessage.DefaultInAppMessageViewWrapper
import com.braze.ui.inappmessage.listeners.IInAppMessageViewLifecycleListener
import com.google.android.datatransport.runtime.scheduling.jobscheduling.JobInfoSchedulerService
import com.google.firebase.messaging.AutoInit
import com.google.firebase.messaging.DataCollectionChangeHandler
import deferred.DeferredValue
import deferred.LazyValueSet
import format.TrackFormat
import inject.InstanceProvider
import java.time.Duration
import java.util.AbstractMap.SimpleEntry
import media.MediaTimeline
import media.SizeInfo
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import player.*
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import seek.SeekIndex
import seek.UnseekableIndex
import session.*
import source.ProgressiveSource
import tracking.*

@RunWith(RobolectricTestRunner::class)
class DispatchRunnableTest {
    private val ctx = RuntimeEnvironment.getApplication()
    private val seen = mutableListOf<Any?>()

    // Builds a fresh runnable for every call, so nothing carries between calls except state held
    // by the arguments themselves.
    private fun run(a: Any?, b: Any?, id: Int) = DispatchRunnable(a, b, id).run()

    // Priority 6 is Android's Log.ERROR level; the message must match exactly.
    private fun logged(tag: String, msg: String) = ShadowLog.getLogsForTag(tag).any { it.type == 6 && it.msg == msg }

    @Test
    fun fragmentActions() {
        val host = BackInvokerHost()
        val dispatcher = OnBackPressedDispatcher()
        // Id 0 hands the dispatcher to the host. A null host throws instead of being skipped.
        run(host, dispatcher, 0)
        assertEquals(listOf(dispatcher), host.backDispatchers)
        assertThrows(NullPointerException::class.java) { run(null, dispatcher, 0) }

        // Id 1 passes the typeface straight to the callback.
        run(font.TypefaceCallback { seen += it }, Typeface.DEFAULT, 1)
        assertEquals(listOf(Typeface.DEFAULT), seen)

        val container = FrameLayout(ctx)
        val view = View(ctx).also { container.addView(it) }
        val fragment = object : Fragment() { override fun getView() = view }
        val controller = DefaultSpecialEffectsController(container)
        // Id 2 applies the operation's final state to the fragment's view: GONE hides the view,
        // and REMOVED detaches it from the container.
        run(controller, Operation(Operation.State.GONE, Operation.LifecycleImpact.NONE, fragment, CancellationSignal()), 2)
        assertEquals(View.GONE, view.visibility)
        run(controller, Operation(Operation.State.REMOVED, Operation.LifecycleImpact.REMOVING, fragment, CancellationSignal()), 2)
        assertNull(view.parent)

        val violation = FragmentReuseViolation(fragment, "old")
        // Id 5 logs the violation and rethrows the very same object. The first argument appears as
        // the fragment name in the logged message.
        assertSame(violation, assertThrows(FragmentReuseViolation::class.java) { run("MyFragment", violation, 5) })
        assertTrue(logged("FragmentStrictMode", "Policy violation with PENALTY_DEATH in MyFragment"))

        // Id 24 calls the two-argument lambda with phase END and the fragment.
        run({ phase: transition.FragmentPhase, f: Fragment -> seen += phase to f }, fragment, 24)
        assertEquals(transition.FragmentPhase.END to fragment, seen.last())
    }

    @Test
    fun valuesAndProviders() {
        // Id 6 pushes the holder's value into the consumer, and id 20 forwards the snapshot object
        // unchanged; the order in `seen` follows the order of the runs.
        run(common.ValueHolder("v"), callback.ValueConsumer { seen += it }, 6)
        val info = display.LayoutSnapshot()
        run(layout.LayoutForwarder(callback.ValueConsumer { seen += it }), info, 20)
        assertEquals(listOf("v", info), seen)

        val provider = object : InstanceProvider { override fun get() = "x" }
        // Id 26 gives the provider to the pending handler, stores it on the value and clears the
        // handler. A second run fails because the value accepts a provider only once.
        val value = DeferredValue().apply { handler = provision.ProvisionHandler { seen += it } }
        run(value, provider, 26)
        assertSame(provider, seen.last())
        assertSame(provider, value.provider)
        assertNull(value.handler)
        val e = assertThrows(IllegalStateException::class.java) { run(value, provider, 26) }
        assertEquals("provide() can be called only once.", e.message)

        val set = LazyValueSet()
        // Id 27 queues the provider in `pending` while `values` is unset. Once a values set
        // exists, the provider's get() result "x" is added instead of the provider itself.
        run(set, provider, 27)
        assertEquals(setOf(provider), set.pending)
        set.values = mutableSetOf()
        run(set, provider, 27)
        assertEquals(setOf("x"), set.values)
    }

    @Test
    fun snapshotUpdate() {
        val old = PlaybackSnapshot(MediaTimeline(mapOf("a" to 0L)), PeriodKey("a"), 0, 0)
        val core = PlayerCore(old, listOf(SourceEntry(MediaTimeline())))
        core.listeners.listeners += { flag, event -> seen += flag to event }
        val child = MediaTimeline(mapOf("b" to 500_000L))
        val snap = PlaybackSnapshot(CompositeTimeline(child), PeriodKey("b"), 2_000_000, 0)
        // The update's second argument is taken off pendingAcks (2 - 1 = 1). While
        // acknowledgements remain, only the discontinuity is recorded and the old snapshot stays
        // in place.
        core.pendingAcks = 2
        run(core, SnapshotUpdate(snap, 1, true, 2), 7)
        assertEquals(1, core.pendingAcks)
        assertTrue(core.hasPendingDiscontinuity)
        assertSame(old, core.snapshot)

        // This update brings pendingAcks to 0, so the snapshot is applied and the entry takes the
        // composite's child timeline. The single event keeps reason 2 from the earlier update even
        // though this one passes 0. Its position is 2_000_000 plus the 500_000 offset of period
        // "b", giving 2_500_000.
        run(core, SnapshotUpdate(snap, 1, false, 0), 7)
        assertSame(child, core.sourceEntries[0].timeline)
        assertSame(snap, core.snapshot)
        assertFalse(core.hasPendingDiscontinuity)
        assertEquals(listOf(11 to ListenerEvent(2, 2_500_000L)), seen)

        // An empty timeline resets masking to index -1 and position 0.
        core.maskingIndex = 3
        core.maskingPositionMs = 9
        run(core, SnapshotUpdate(PlaybackSnapshot(CompositeTimeline(), PeriodKey("b"), 0, 0), 0, false, 0), 7)
        assertEquals(-1, core.maskingIndex)
        assertEquals(0L, core.maskingPositionMs)
        // A composite with two child timelines does not match the core's single source entry, and
        // the update is rejected.
        assertThrows(IllegalStateException::class.java) { run(core, SnapshotUpdate(PlaybackSnapshot(CompositeTimeline(child, child), PeriodKey("b"), 0, 0), 0, false, 0), 7) }
    }

    @Test
    fun messageDelivery() {
        val message = QueuedMessage({ type, payload -> seen += type to payload }, 3, "x")
        // Id 8 delivers the type and payload to the message's target and marks the message
        // processed.
        run(PlayerInternal, message, 8)
        assertEquals(listOf(3 to "x"), seen)
        assertTrue(message.processed)

        val failing = QueuedMessage({ _, _ -> throw PlaybackFailure("bad") }, 1, null)
        // A failing target comes back wrapped in a RuntimeException, with the original failure as
        // its cause, and is logged at error level.
        val e = assertThrows(RuntimeException::class.java) { run(PlayerInternal, failing, 8) }
        assertTrue(e.cause is PlaybackFailure)
        assertTrue(logged("ExoPlayerImplInternal", "Unexpected error delivering message on external thread."))
    }

    @Test
    fun playerEvents() {
        val core = PlayerCore(PlaybackSnapshot(MediaTimeline(), PeriodKey(null), 0, 0), emptyList())
        val collector = EventCollector().also { core.eventCollector = it }
        collector.listeners += { stamp, id, event -> seen += Triple(stamp, id, event) }
        // Ids 9, 16 and 18 each send one event through the core's collector. The stamp taken
        // afterwards equals the stamp on all three events, so the stamp was unchanged across these
        // calls.
        val holder = holders.ListenerHolder(PlayerCallbacks(core))
        val error = Exception("decoder")
        run(holder, "hello", 9)
        run(holder, error, 16)
        run(holder, "en", 18)
        val stamp = collector.newEventStamp()
        assertEquals(listOf(Triple(stamp, 1012, TextEvent(stamp, "hello", 0)), Triple(stamp, 1030, ErrorEvent(stamp, error, 1)),
            Triple(stamp, 1019, TextEvent(stamp, "en", 1))), seen)

        val size = SizeInfo()
        core.listeners.listeners += { flag, event -> seen += flag to event }
        // Id 17 stores the size info on the core and notifies core listeners with flag 25 and
        // event type 7.
        run(holder, size, 17)
        assertSame(size, core.sizeInfo)
        assertEquals(25 to ListenerEvent(7, size), seen.last())
    }

    @Test
    fun loadsAndSessions() {
        val looper = Looper.getMainLooper()
        val manager = SessionManager(looper)
        val ref = SessionReference(manager, "events")
        val format = TrackFormat("video/avc")
        // Id 10 creates no session for a released reference, even with an active manager. Once the
        // reference is not released, it creates a Session from the manager's looper, the
        // reference's name and the format, and registers the reference with the manager.
        run(ref, format, 10)
        manager.activeCount = 1
        ref.released = true
        run(ref, format, 10)
        assertNull(ref.session)
        ref.released = false
        run(ref, format, 10)
        assertEquals(Session(looper, "events", format), ref.session)
        assertEquals(setOf(ref), manager.references)

        val uri = Uri.parse("media/a.m3u8")
        val loader = UriLoader(uri) { seen += it }
        // Id 11 finds the loader for the item's uri through the owner's tracker, and that loader
        // reports the uri into `seen`.
        run(playlist.PlaylistLoader(common.ValueHolder(playlist.PlaylistOwner(UriTracker(mapOf(uri to loader))))), playlist.PlaylistItem(uri), 11)
        val next = Uri.parse("media/b.m3u8")
        loader.pending = true
        // Id 12 clears the loader's pending flag and reports the next uri.
        run(loader, next, 12)
        assertFalse(loader.pending)
        // Id 13 hands the whole list to the batch handler as a single value.
        run(batch.BatchHandler { seen.add(it) }, listOf("a", "b"), 13)
        assertEquals(listOf(uri, next, listOf("a", "b")), seen)
    }

    @Test
    fun seekIndexApplied() {
        val source = ProgressiveSource { d, seekable, live -> seen += Triple(d, seekable, live) }
        fun index(d: Long) = object : SeekIndex {
            override val durationUs = d
            override val isSeekable = true
        }
        // Long.MIN_VALUE + 1, used as the no-duration marker.
        val unset = -9223372036854775807L
        // An unknown duration marks the source live, sets data type 7 and prepared, and reports
        // nothing to the callback.
        run(source, index(unset), 14)
        assertTrue(source.isLive)
        assertEquals(7, source.dataType)
        assertTrue(source.prepared)
        assertTrue(seen.isEmpty())

        // A known duration sets data type 1 and reports duration, seekable true and live false.
        run(source, index(10_000_000), 14)
        assertEquals(1, source.dataType)
        assertEquals(Triple(10_000_000L, true, false), seen.last())

        // With headers set, the index is replaced by an UnseekableIndex carrying the unset
        // duration, while the last reported triple stays the same as before.
        source.headers = "icy"
        run(source, index(10_000_000), 14)
        assertTrue(source.seekIndex is UnseekableIndex)
        assertEquals(unset, source.seekIndex!!.durationUs)
        assertEquals(Triple(10_000_000L, true, false), seen.last())
    }

    @Test
    fun scheduledWork() {
        // Id 19 posts a delayed task on the main looper due in 5 to 6 s. Idling 6 s runs it and
        // leaves the queue empty.
        run(ProfileInstallerInitializer(), ctx, 19)
        val main = shadowOf(Looper.getMainLooper())
        val delay = main.nextScheduledTaskTime.toMillis() - SystemClock.uptimeMillis()
        assertTrue("delay $delay", delay in 5000..5999)
        main.idleFor(Duration.ofMillis(6000))
        assertTrue(main.isIdle)

        val service = Robolectric.buildService(JobInfoSchedulerService::class.java).get()
        // Id 25 marks the job finished and asks for no reschedule.
        run(service, null, 25)
        assertTrue(shadowOf(service).isJobFinished)
        assertFalse(shadowOf(service).isRescheduleNeeded)

        // Id 28 triggers a sync only while auto-init is enabled, so two runs record a single
        // "sync".
        val autoInit = AutoInit({ seen += "sync" }, true)
        run(SimpleEntry(DataCollectionChangeHandler(autoInit), "executor"), null, 28)
        autoInit.enabled = false
        run(SimpleEntry(DataCollectionChangeHandler(autoInit), "executor"), null, 28)
        assertEquals(listOf("sync"), seen)

        // Id 3 applies the thread priority and StrictMode policy to the thread that runs the
        // Runnable, which here is the test thread. Both are therefore restored in finally so they
        // cannot reach later tests.
        val oldPolicy = StrictMode.getThreadPolicy()
        val policy = StrictMode.ThreadPolicy.Builder().detectDiskReads().penaltyLog().build()
        try {
            run(threading.ThreadConfig(10, policy), Runnable {
                seen += Process.getThreadPriority(Process.myTid())
                seen += StrictMode.getThreadPolicy().toString()
            }, 3)
            assertEquals(listOf("sync", 10, policy.toString()), seen)
        } finally {
            StrictMode.setThreadPolicy(oldPolicy)
            Process.setThreadPriority(0)
        }
    }

    @Test
    fun viewsAndPlugins() {
        val bitmap = Bitmap.createBitmap(2, 2, Bitmap.Config.ARGB_8888)
        val image = ImageView(ctx)
        // Id 21 sets the bitmap as the image view's drawable.
        run(bitmap, image, 21)
        assertSame(bitmap, (image.drawable as BitmapDrawable).bitmap)

        val plugin = BrazePlugin()
        // Id 22 calls the lambda with the plugin.
        run({ p: BrazePlugin -> seen += p }, plugin, 22)
        assertEquals(listOf(plugin), seen)

        // A proxy whose every method returns null, so the lifecycle listener does nothing during
        // the test.
        val listener = java.lang.reflect.Proxy.newProxyInstance(javaClass.classLoader, arrayOf(IInAppMessageViewLifecycleListener::class.java)) { _, _, _ -> null }
        val messageView = FrameLayout(ctx)
        val message = InAppMessageFull().apply { animateIn = false }
        val wrapper = DefaultInAppMessageViewWrapper(messageView, message, listener as IInAppMessageViewLifecycleListener,
            BrazeConfigurationProvider(ctx), AlphaAnimation(0f, 1f), AlphaAnimation(1f, 0f), messageView)
        val parent = FrameLayout(ctx)
        // Id 23 attaches the message view to the given parent.
        run(wrapper, parent, 23)
        assertSame(parent, messageView.parent)
    }
}
