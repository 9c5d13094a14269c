/*
 * Tests helpers from app.support and app.support2 in four areas. InputMethodFieldAccessor reads
 * and clears InputMethodManager fields by reflection, and PendingCallbacks runs its queued
 * callbacks exactly once. RegionConfigFetcher fetches an ingestion endpoint from a local HTTP
 * server and falls back on failure. PluginUtils covers name lookups, conversions, argument checks,
 * view helpers and message-channel setup. ServerRegion.zoneUrls and RegionConfigFetcher.instance
 * are global, so reset clears them after every test.
 */
package app.support2

import android.content.Context
import android.location.LocationManager
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.FrameLayout
import app.support.InputMethodFieldAccessor
import app.support.PendingCallbacks
import channel.ResultReply
import channels.MessageApi
import channels.MessageChannel
import com.sun.net.httpserver.HttpServer
import localauth.LocalAuthHandler
import maps.ValueMap
import messaging.PigeonCodec
import messaging.PigeonMessenger
import org.junit.After
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import pathprovider.PathProviderHandler
import quickactions.QuickActionsHandler
import sharedprefs.SharedPreferencesHandler
import urllauncher.UrlLauncherHandler
import videoplayer.VideoPlayerHandler
import java.net.InetSocketAddress
import java.util.concurrent.Executor

@RunWith(RobolectricTestRunner::class)
class SupportTest {
    private val ctx: Context = RuntimeEnvironment.getApplication()

    /**
     * The region test rewrites zoneUrls, and getInstance caches a singleton; both would otherwise
     * leak into later tests.
     */
    @After
    fun reset() {
        ServerRegion.zoneUrls.clear()
        RegionConfigFetcher.instance = null
    }

    @Test
    fun inputMethodFields() {
        val imm = ctx.getSystemService(InputMethodManager::class.java)!!
        // Fetches a declared field of InputMethodManager. Passing open = false leaves it
        // inaccessible, so the accessor's failure paths run.
        fun f(n: String, open: Boolean = true) = InputMethodManager::class.java.getDeclaredField(n).apply { isAccessible = open }
        val v = View(ctx)
        f("mServedView").set(imm, v)
        f("mNextServedView").set(imm, v)
        val a = InputMethodFieldAccessor(f("mH"), f("mServedView"), f("mNextServedView"))
        assertSame(v, a.getServedView(imm))
        assertSame(f("mH").get(imm), a.getServedObject(imm))
        // Clearing returns true and nulls mNextServedView.
        assertTrue(a.clearServedView(imm))
        assertNull(f("mNextServedView").get(imm))
        // not a View, and refused access
        assertNull(InputMethodFieldAccessor(f("mH"), f("mH"), f("mH")).getServedView(imm))
        f("mNextServedView").set(imm, v)
        // With all three fields inaccessible, the getters give null and clear gives false. Access
        // failures become these results instead of exceptions, and the field keeps its value.
        val shut = InputMethodFieldAccessor(f("mH", false), f("mServedView", false), f("mNextServedView", false))
        assertNull(shut.getServedObject(imm))
        assertNull(shut.getServedView(imm))
        assertFalse(shut.clearServedView(imm))
        assertSame(v, f("mNextServedView").get(imm))
    }

    @Test
    fun pendingCallbacksRunOnce() {
        val log = mutableListOf<String>()
        // The executor drops tasks, so runPending runs the callbacks directly on the calling
        // thread.
        val pc = PendingCallbacks(Executor {}, {})
        pc.callbacks.add { log += "a" }
        pc.callbacks.add { log += "b" }
        pc.runPending()
        // The second call adds nothing: callbacks run once, then the list is emptied and
        // `completed` is set. A null executor is rejected at construction.
        pc.runPending()
        assertEquals(listOf("a", "b"), log)
        assertTrue(pc.completed && pc.callbacks.isEmpty())
        assertThrows(NullPointerException::class.java) { PendingCallbacks(null, {}) }
    }

    @Test
    fun regionConfig() {
        // getServerUrl(EU) returns a fixed address, and getInstance caches one fetcher.
        assertEquals("https://regionconfig.amplitude.com/", ServerRegion.getServerUrl(ServerRegion.EU))
        assertSame(RegionConfigFetcher.getInstance(), RegionConfigFetcher.getInstance())
        // The server answers in order: a valid body with a newline inside the JSON, a 500, and a
        // 200 whose body is not JSON. Port 0 lets the system pick a free port.
        val answers = ArrayDeque(listOf(200 to "{\"ingestionEndpoint\":\n\"api.test.local\"}", 500 to "{}", 200 to "not json"))
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/") { ex ->
            val (code, body) = answers.removeFirst()
            ex.sendResponseHeaders(code, body.length.toLong())
            ex.responseBody.use { it.write(body.toByteArray()) }
        }
        server.start()
        try {
            ServerRegion.zoneUrls[ServerRegion.US] = "http://127.0.0.1:${server.address.port}/"
            var calls = 0
            val good = RegionConfigFetcher()
            good.fetchIngestionEndpoint({ calls++ }, ServerRegion.US)
            assertEquals("https://api.test.local", good.ingestionUrl)
            val bad = RegionConfigFetcher()
            bad.fetchIngestionEndpoint({ calls++ }, ServerRegion.US)
            bad.fetchIngestionEndpoint({ calls++ }, ServerRegion.US)
            // A 500 and an unparsable body both leave the default ingestion URL in place. The
            // callback still fired on every fetch, three in all, whether it succeeded or failed.
            assertEquals("https://api2.amplitude.com/", bad.ingestionUrl)
            assertEquals(3, calls)
        } finally {
            server.stop(0)
        }
    }

    @Test
    fun namesAndConversions() {
        // Each expected name pairs by position with the lookup below it. An unknown key code gives
        // the string "null" rather than a null reference.
        assertEquals(listOf("STYLUS", "BACK", "INVISIBLE", "ADDING", "LANDSCAPE_REVERSED", "Landscape", "CONNECTED", "QUEUING", "STRING_SET"),
            listOf(PluginUtils.toToolTypeName(3), PluginUtils.toKeyName(1), PluginUtils.toVisibilityName(4), PluginUtils.toTransitionName(2),
                PluginUtils.toOrientationName(4), PluginUtils.toOrientationLabel(2), PluginUtils.toCastStateName(3), PluginUtils.toWorkStateName(2), PluginUtils.toDataTypeName(2)))
        assertEquals("null", PluginUtils.toKeyName(0))
        // parseBackgroundMode accepts "transparent" and throws on an unknown spelling such as
        // "Opaque".
        assertEquals(2, PluginUtils.parseBackgroundMode("transparent"))
        assertThrows(IllegalArgumentException::class.java) { PluginUtils.parseBackgroundMode("Opaque") }
        assertEquals((1..19).toList(), PluginUtils.createValues().toList())
        // Degrees map to rotation codes and back; 45 is rejected with a message naming the value,
        // and rotationToDegrees(0) fails with a NullPointerException.
        assertEquals(4, PluginUtils.degreesToRotation(270))
        assertEquals(90, PluginUtils.orientationToDegrees(2))
        assertEquals("Invalid rotation degrees specified: 45",
            assertThrows(IllegalArgumentException::class.java) { PluginUtils.degreesToRotation(45) }.message)
        assertThrows(NullPointerException::class.java) { PluginUtils.rotationToDegrees(0) }
    }

    @Test
    fun locationAndViews() {
        val lm = ctx.getSystemService(LocationManager::class.java)!!
        // Location counts as enabled while either GPS or network is on: turning GPS off gives
        // false until network is switched on.
        assertTrue(PluginUtils.isLocationEnabled(ctx))
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false)
        assertFalse(PluginUtils.isLocationEnabled(ctx))
        shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true)
        assertTrue(PluginUtils.isLocationEnabled(ctx))
        val c = FrameLayout(ctx)
        val v = View(ctx).apply { visibility = View.GONE }
        // Code 2 adds the view to the container and makes it visible, code 4 hides it, and code 1
        // removes it. Code 0, or a null container with code 2, fails with a NullPointerException.
        PluginUtils.applyEffectVisibility(2, v, c)
        assertTrue(v.parent === c && v.visibility == View.VISIBLE)
        PluginUtils.applyEffectVisibility(4, v, c)
        assertEquals(View.INVISIBLE, v.visibility)
        PluginUtils.applyEffectVisibility(1, v, c)
        assertNull(v.parent)
        assertThrows(NullPointerException::class.java) { PluginUtils.applyEffectVisibility(0, v, c) }
        assertThrows(NullPointerException::class.java) { PluginUtils.applyEffectVisibility(2, v, null) }
    }

    @Test
    fun helpersAndChecks() {
        val cache = ValueMap(0)
        // Stores the first argument (5) under key 1L and returns the last argument (7).
        assertEquals(7L, PluginUtils.putAndReturnLong(5, cache, 1L, 7))
        assertEquals(5L, cache[1L])
        val sb = StringBuilder("a")
        // Appends the int and then the string to the builder and returns the whole text.
        assertEquals("a1b", PluginUtils.appendIntAndString(sb, 1, "b"))
        assertEquals("xyz2", PluginUtils.concatWithLong(PluginUtils.concatThreeStrings("x", "y", "z"), 2))
        // Returns quietly for a nonzero flag. With 0 it throws, naming the parameter at the end of
        // the message.
        PluginUtils.throwNullPointer("p", 1)
        assertTrue(assertThrows(NullPointerException::class.java) { PluginUtils.throwNullPointer("p", 0) }.message!!.endsWith("parameter p"))
        // A null argument passes, while any reply object fails the cast.
        PluginUtils.rejectNonNullParam(null)
        assertThrows(ClassCastException::class.java) { PluginUtils.rejectNonNullReply(object : replies.ApiReply {}) }
        assertNull(PluginRuntimeException().message)
    }

    @Test
    fun pluginChannels() {
        val m = PigeonMessenger()
        val got = mutableListOf<Any?>()
        val reply = object : ResultReply { override fun send(reply: Any?) { got += reply } }
        // The reply is the message followed by the id the handler passes, so each answer shows
        // which id the channel used.
        val api = MessageApi { id, msg, r -> r.send("$msg$id") }
        val p = "dev.flutter.pigeon."
        PluginUtils.setUpLocalAuthApi(m, LocalAuthHandler(api::handle))
        PluginUtils.setUpPathProviderApi(m, PathProviderHandler(api::handle))
        PluginUtils.setUpSharedPreferencesApi(m, SharedPreferencesHandler(api::handle))
        PluginUtils.setUpUrlLauncherApi(m, UrlLauncherHandler(api::handle))
        PluginUtils.setUpVideoPlayerApi(m, VideoPlayerHandler(api::handle))
        PluginUtils.setUpQuickActionsApi(m, QuickActionsHandler(api::handle))
        // Each setUp registers its channels under the `p` prefix, and setMessageHandler binds id 9
        // to the "own" channel. The replies show the ids per channel: both video-player channels
        // answer with 1, and the quick-actions channel answers with 2.
        PluginUtils.setMessageHandler(api, 9, MessageChannel(m, "own", PigeonCodec()))
        for (n in listOf("local_auth_android.LocalAuthApi.authenticate", "path_provider_android.PathProviderApi.getExternalStoragePaths",
                "shared_preferences_android.SharedPreferencesApi.getAll", "url_launcher_android.UrlLauncherApi.launchUrl",
                "video_player_android.AndroidVideoPlayerApi.setMixWithOthers", "video_player_android.AndroidVideoPlayerApi.create",
                "quick_actions_android.AndroidQuickActionsApi.clearShortcutItems")) m.send(p + n, "m", reply)
        m.send("own", "m", reply)
        // Setting the local-auth API to null unregisters its channel, so the last send gets a null
        // reply.
        PluginUtils.setUpLocalAuthApi(m, null)
        m.send(p + "local_auth_android.LocalAuthApi.authenticate", "m", reply)
        assertEquals(listOf("m4", "m6", "m7", "m1", "m1", "m2", "m2", "m9", null), got)
    }
}
