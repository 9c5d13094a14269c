/*
 * Exercises the datastore and sessions helper lambdas under Robolectric, where each class picks
 * its body by an integer mode passed with its captured arguments and the test checks one mode at a
 * time. It checks the result of each mode: a return value, a thrown exception, or a log line read
 * back through ShadowLog. The tests share global state: the set of active DataStore files, the
 * sessions disabled flag and the captured logs. The @After hook clears the first two so that one
 * test's registrations or opt-out do not carry into the next.
 */
package datastore

import android.app.job.JobScheduler
import android.content.Context
import android.graphics.*
import android.media.MediaCodec
import android.os.Looper
import android.os.Message
import androidx.datastore.core.CorruptionException
import androidx.lifecycle.ViewModelStore
import androidx.lifecycle.ViewModelStoreOwner
import app.datastore.*
import app.sessions.datastore.*
import callbacks.Callback
import channel.ResultReply
import config.ConfigEntry
import connection.*
import defaults.EmptyValue
import handler.HandlerFactory
import java.io.File
import java.io.IOException
import java.math.BigInteger
import java.util.concurrent.Executors
import jobs.JobContext
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.*
import kotlinx.coroutines.flow.*
import org.json.JSONException
import org.junit.After
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.MediaCodecInfoBuilder
import org.robolectric.shadows.ShadowLog
import prefs.PreferencesStore
import render.FrameRenderer
import results.Outcome
import share.ShareHost
import state.StateHolder
import version.Version
import wireframe.FrameData
import work.WorkItem

@RunWith(RobolectricTestRunner::class)
class DataStoreTest {
    /**
     * The Robolectric application, so filesDir points into the sandbox the runner makes for each
     * test.
     */
    private val ctx: Context = RuntimeEnvironment.getApplication()
    private val dir = ctx.filesDir

    /**
     * Both fields are process-wide: activeFiles collects every file a DataStore opens, and
     * disabled is set to true by the sessions opt-out setter in sessionsLambdas.
     */
    @After
    fun reset() {
        DataStoreHolder.activeFiles.clear()
        StateHolder.instance.disabled = false
    }

    /**
     * ShadowLog keeps every android.util.Log call made during the test, so a tag's list grows with
     * each logged call and never empties on its own.
     */
    private fun logs(tag: String) = ShadowLog.getLogsForTag(tag)
    /**
     * Runs f and returns the exception of the reified type it throws; the test fails if f throws
     * nothing or throws another type.
     */
    private inline fun <reified T : Throwable> fails(noinline f: () -> Unit): T = assertThrows(T::class.java, f)

    @Test
    fun preferencesFileCheckAndReporting() {
        val f = File(dir, "s.preferences_pb")
        // Mode 0 returns the supplied file unchanged when its extension is preferences_pb, and
        // fails with the exact message below for any other extension.
        assertSame(f, PreferencesFileCheck({ f }, 0)())
        val e = fails<IllegalStateException> { PreferencesFileCheck({ File("a.txt") }, 0)() }
        assertEquals("File extension for file: a.txt does not match required extension for Preferences file: preferences_pb", e.message)

        // Mode 1 ignores a normal result and returns Unit. A thrown exception is swallowed and
        // logged wrapped in a new exception, with the original kept as its cause.
        assertEquals(Unit, PreferencesFileCheck({ 42 }, 1)())
        assertEquals(Unit, PreferencesFileCheck({ throw IllegalStateException("boom") }, 1)())
        val first = logs("ErrorReporter").single()
        assertEquals("Exception catch in '${Thread.currentThread().name}' thread", first.throwable.message)
        assertEquals("boom", first.throwable.cause!!.message)
        // Mode 2 lets an Error escape, while mode 3 swallows the same error and returns Unit.
        fails<AssertionError> { PreferencesFileCheck({ throw AssertionError() }, 2)() }
        assertEquals(Unit, PreferencesFileCheck({ throw AssertionError() }, 3)())
        // There are still only two ErrorReporter entries: the mode-1 entry checked above and one
        // more from the mode-2 and mode-3 calls.
        assertEquals(listOf("Error event 4", "Error event 6"), logs("ErrorReporter").map { it.msg })
    }

    @Test
    fun snapshotEditsACopyAndContinuationFreezes() = runBlocking {
        val p = MutablePreferences(linkedMapOf<PreferenceKey, Any>(PreferenceKey("a") to 1), false)
        // The snapshot lambda runs the edit on a copy, keeping insertion order a then b, and the
        // source map still holds one entry.
        val copy = PreferencesSnapshot { it.preferencesMap[PreferenceKey("b")] = 2 }(p) as MutablePreferences
        assertEquals(listOf("a" to 1, "b" to 2), copy.preferencesMap.map { it.key.name to it.value })
        assertEquals(1, p.preferencesMap.size)
        val result = MutablePreferences(false)
        // The continuation returns the result it was given and sets that object's frozen flag.
        assertSame(result, SetTrueContinuation { result }(p))
        assertTrue(result.frozen.get())
    }

    @Test
    fun dataFlowReadsTheFileOnceAndEndsWithItsScope() = runBlocking {
        val f = File(dir, "d.preferences_pb").apply { writeText("x") }
        val scope = CoroutineScope(Job())
        // Each call builds a new cold flow, so the second first() shows whether the holder caches
        // or reads the file again.
        fun data(holder: DataStoreHolder) = flow<Any?> { DataStoreInitLambda(holder)(this) }
        val holder = DataStoreHolder(scope, { f }) { it.readText() }
        assertEquals("x", data(holder).first())
        f.writeText("y")
        // Still "x" after the file changed to "y": a holder reads its file once and serves that
        // value afterwards.
        assertEquals("x", data(holder).first())
        // A second holder for the same file fails in mode 0 because the first holder left the file
        // in activeFiles.
        val e = fails<IllegalStateException> { DataStoreLambda(0, DataStoreHolder(scope, { f }) { "z" })() }
        assertTrue(e.message!!.startsWith("There are multiple DataStores active for the same file: $f."))
        // After the scope is cancelled, collecting data from its holder throws a
        // CancellationException that carries the cancel message.
        scope.cancel("closed")
        assertEquals("closed", fails<CancellationException> { runBlocking { data(holder).first() } }.message)
        // A new holder in a new scope reads the file again and sees the updated text.
        assertEquals("y", data(DataStoreHolder(CoroutineScope(Job()), { f }) { it.readText() }).first())
    }

    @Test
    fun dataStoreLambdaBodies() {
        val owner = object : ViewModelStoreOwner { override val viewModelStore = ViewModelStore() }
        // Mode 1 gets a view model from the owner's store. The second call returns the same
        // instance, so it is stored there and reused rather than made again.
        val vm = DataStoreLambda(1, owner)()
        assertEquals("SavedStateHandlesVM", vm.javaClass.simpleName)
        assertSame(vm, DataStoreLambda(1, owner)())
        // The expected number equals 1·2^64 + 2·2^32 + 3, built from the three Version parts.
        assertEquals(BigInteger("18446744082299486211"), DataStoreLambda(2, Version(1, 2, 3))())
        val sent = mutableListOf<Any?>()
        // Mode 3 replies exactly once, with null.
        assertEquals(Unit, DataStoreLambda(3, object : ResultReply { override fun send(reply: Any?) { sent += reply } })())
        assertEquals(listOf(null), sent)
        val info = MediaCodecInfoBuilder.newBuilder().setName("OMX.google.h264.encoder").setIsEncoder(true).build()
        assertEquals("Find avc encoder returning: encoderName = OMX.google.h264.encoder, encoderToString = $info",
            DataStoreLambda(4, Ref.ObjectRef<Any>().apply { element = info })())
        assertSame(ctx.getSystemService(Context.JOB_SCHEDULER_SERVICE) as JobScheduler, DataStoreLambda(5, JobContext(ctx))())
        // The log text uses only the file's name and drops its /d directory.
        assertEquals("readBytes(): file = p.json", DataStoreLambda(6, File("/d/p.json"))())
        assertEquals("deserializeAndFillMap(): Failed to deserialize a String due to bad!", DataStoreLambda(8, JSONException("bad"))())
        val host = object : ShareHost { override fun context() = ctx }
        assertEquals("${ctx.packageName}.flutter.share_provider", DataStoreLambda(11, host)())
        // Mode 12 returns the session's list. It throws NullPointerException when the connection
        // has no session.
        assertEquals(emptyList<Any>(), DataStoreLambda(12, SecureConnection(Session(emptyList())))())
        fails<NullPointerException> { DataStoreLambda(12, SecureConnection(null))() }
    }

    @Test
    fun loadsJsonPreferencesAndResetsOnBadJson() {
        val f = File(dir, "p.json").apply { writeText("{\"a\":1,\"b\":\"x\"}") }
        val store = PreferencesStore(f)
        // Mode 7 parses the JSON file into values and marks loadState loaded.
        assertEquals(Unit, DataStoreLambda(7, store)())
        assertEquals(mapOf("a" to 1, "b" to "x"), store.values)
        assertTrue(store.loadState.loaded)

        f.writeText("{bad")
        val broken = PreferencesStore(f).apply { values["old"] = 0 }
        // Unparseable JSON clears any values already present, still marks the store loaded, and
        // logs the parse failure under the Preferences tag.
        DataStoreLambda(7, broken)()
        assertTrue(broken.values.isEmpty() && broken.loadState.loaded)
        assertTrue(logs("Preferences").last().msg.startsWith("deserializeAndFillMap(): Failed to deserialize a String due to "))

        val missing = PreferencesStore(File(dir, "none.json")).apply { values["k"] = 1 }
        // A missing file leaves existing values as they are but still counts as loaded.
        DataStoreLambda(7, missing)()
        assertEquals(mapOf("k" to 1), missing.values)
        assertTrue(missing.loadState.loaded)
    }

    @Test
    fun actionRunnerBodies() {
        // Mode 0 resolves the delegate's name to filesDir/datastore/<name>.preferences_pb.
        assertEquals(File(ctx.filesDir, "datastore/settings.preferences_pb"), ActionRunner(ctx, DataStoreDelegate("settings"), 0)())
        val got = mutableListOf<Outcome>()
        val outcome = Outcome()
        // Mode 1 passes the outcome to the work item's callback once and returns Unit.
        assertEquals(Unit, ActionRunner(WorkItem(object : Callback { override fun onResult(outcome: Outcome) { got += outcome } }), outcome, 1)())
        assertEquals(listOf(outcome), got)
        val info = MediaCodec.BufferInfo().apply { presentationTimeUs = 33000 }
        assertEquals("startEncoding rendering frame: 5, presentationTimeUs 33000", ActionRunner(Ref.IntRef().apply { element = 5 }, info, 2)())
        assertEquals("readBytes(): file = p.json - failed with Exception: nope", ActionRunner(File("/d/p.json"), IOException("nope"), 3)())
        assertEquals("writeBytes(): file = p.json, bytes = 3", ActionRunner(File("/d/p.json"), ByteArray(3), 4)())

        val target = Bitmap.createBitmap(2, 2, Bitmap.Config.ARGB_8888)
        val frame = FrameData(Bitmap.createBitmap(2, 2, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.RED) })
        // Mode 5 draws the frame's bitmap onto the renderer's canvas, so the target's pixel turns
        // red.
        assertEquals(Unit, ActionRunner(FrameRenderer(Canvas(target)), frame, 5)())
        assertEquals(Color.RED, target.getPixel(1, 1))
        val failing = FrameRenderer(object : Canvas(target) {
            override fun drawBitmap(b: Bitmap, l: Float, t: Float, p: Paint?) = throw OutOfMemoryError()
        })
        // An OutOfMemoryError thrown while drawing is swallowed and the call still returns Unit.
        assertEquals(Unit, ActionRunner(failing, frame, 5)())
    }

    @Test
    fun sessionsLambdas() {
        assertSame(EmptyValue.instance, SessionsLambdas.contextHandler(ctx))
        assertEquals("  a = 3", SessionsLambdas.entryFormatter(mapOf(PreferenceKey("a") to 3).entries.first()))
        val entry = object : ConfigEntry {}
        assertSame(entry, SessionsLambdas.sessionsIdentity(entry))
        // Sets the shared disabled flag that reset() later turns off.
        assertEquals(Unit, SessionsLambdas.optOutSetter(false))
        assertTrue(StateHolder.instance.disabled)

        val ex = CorruptionException("bad", null)
        // A corruption handler returns an empty, frozen preferences object and logs a warning that
        // carries the same exception.
        val sessions = SessionsLambdas.sessionsCorruption(ex) as MutablePreferences
        assertTrue(sessions.frozen.get() && sessions.preferencesMap.isEmpty())
        val w = logs("FirebaseSessionsRepo").single()
        assertTrue(w.msg.startsWith("CorruptionException in sessions DataStore in "))
        assertSame(ex, w.throwable)
        assertTrue((SessionsLambdas.settingsCorruption(ex) as MutablePreferences).frozen.get())
        assertTrue(logs("SessionsSettings").single().msg.startsWith("CorruptionException in settings DataStore in "))

        assertEquals(true, SessionsLambdas.nullCheck(null))
        assertEquals("s", SessionsLambdas.lineIdentity("s"))
        assertSame(Dispatchers.Default, SessionsLambdas.dispatcherCast(Dispatchers.Default))
        // Each cast helper returns its argument only when the type fits and null otherwise.
        // Unconfined is not executor-backed, so the executor cast returns null.
        assertNull(SessionsLambdas.dispatcherCast("x"))
        val dispatcher = Executors.newSingleThreadExecutor().asCoroutineDispatcher()
        assertSame(dispatcher, SessionsLambdas.executorDispatcherCast(dispatcher))
        assertNull(SessionsLambdas.executorDispatcherCast(Dispatchers.Unconfined))
        dispatcher.close()
        // Mode 10 returns null for a context.
        assertNull(SessionsLambdas(10)(ctx))
    }

    @Test
    fun createsAsyncHandler() {
        // The factory's handler is bound to the given looper and marks every message it sends as
        // asynchronous.
        val handler = HandlerFactory.createHandler(Looper.getMainLooper())
        assertSame(Looper.getMainLooper(), handler.looper)
        val message = Message.obtain(handler) {}
        handler.sendMessage(message)
        assertTrue(message.isAsynchronous)
    }
}
