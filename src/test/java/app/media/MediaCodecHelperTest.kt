/*
 * Exercises MediaCodecHelper under Robolectric in seven areas: codec-list lookup and feature
 * policy, adapter creation, playlist parser factories and a first-line timestamp parse, state
 * restored from Bundles, lifecycle dispatch with report-fragment registration, picker activity
 * resolution, and shared factories with menu callbacks. All instance tests share `helper`, built
 * with null settings, and the 320x240 `avc` format. Robolectric shadows supply the codec list, the
 * codecs themselves and the package manager. CountingCodec counts native releases in a static
 * counter, which the adapter test resets before it counts.
 */
package app.media

import android.app.Activity
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ApplicationInfo
import android.content.pm.ResolveInfo
import android.media.MediaCodec
import android.media.MediaCodecInfo
import android.media.MediaCrypto
import android.media.MediaFormat
import android.net.Uri
import android.os.Bundle
import android.view.Surface
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LifecycleRegistry
import androidx.lifecycle.ReportFragment
import codec.CodecConfig
import codec.DirectCodecAdapter
import datasource.SourceInputStream
import java.io.IOException
import java.nio.ByteBuffer
import menu.MenuModel
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.MediaCodecInfoBuilder
import org.robolectric.shadows.ShadowMediaCodec
import org.robolectric.shadows.ShadowMediaCodecList
import picker.Images
import picker.ImagesAndVideos
import picker.Videos
import playlist.MainPlaylist
import playlist.MediaPlaylist
import playlist.PlaylistParser
import settings.Settings

@RunWith(RobolectricTestRunner::class)
class MediaCodecHelperTest {
  /**
   * An activity that is its own LifecycleOwner, backed by `registry`, and counts how often its
   * fragment manager is fetched, so the test can see how many lookups registerLifecycleDispatcher
   * makes.
   */
  class OwnerActivity : Activity(), LifecycleOwner {
    val registry = LifecycleRegistry(this)
    var managerLookups = 0
    override val lifecycle: Lifecycle get() = registry
    /**
     * `also` returns the manager unchanged and only bumps the counter, so any read of
     * fragmentManager counts, including the test's own read after the count is asserted.
     */
    override fun getFragmentManager() = super.getFragmentManager().also { managerLookups++ }
  }

  /**
   * Replaces MediaCodec's native release so every release, by the helper or by the test, bumps
   * `released`; the counter lives in the companion, so it outlives codec instances and must be
   * zeroed before a test counts.
   */
  @Implements(MediaCodec::class)
  class CountingCodec : ShadowMediaCodec() {
    @Implementation
    protected fun native_release() { released++ }

    companion object { var released = 0 }
  }

  /**
   * Every feature-policy result asserted below is what this null-settings configuration yields.
   */
  private val helper = MediaCodecHelper(null as Settings?)
  private val avc = MediaFormat.createVideoFormat("video/avc", 320, 240)

  /**
   * Builds a codec info whose only capability is the `avc` format, with empty profile levels and
   * color formats, so the feature checks find nothing extra declared.
   */
  private fun info(name: String) = MediaCodecInfoBuilder.newBuilder().setName(name).setCapabilities(
    MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder().setMediaFormat(avc).setProfileLevels(arrayOf())
      .setColorFormats(intArrayOf()).build()).build()

  @Test
  fun codecListAndFeaturePolicy() {
    ShadowMediaCodecList.addCodec(info("test.dec"))
    assertEquals(1, helper.getCodecCount())
    val codec = helper.getCodecInfoAt(0)
    assertEquals("test.dec", codec.name)
    val caps = codec.getCapabilitiesForType("video/avc")
    // With null settings, secure playback counts as required for video/avc but not for audio, and
    // tunneled playback is not required. The capabilities declare no features, so
    // isFeatureSupported reports false.
    assertTrue(helper.isFeatureRequired("secure-playback", "video/avc", caps))
    assertFalse(helper.isFeatureRequired("secure-playback", "audio/mp4a-latm", caps))
    assertFalse(helper.isFeatureRequired("tunneled-playback", "video/avc", caps))
    assertFalse(helper.isFeatureSupported("secure-playback", caps))
    assertFalse(helper.secureDecodersExplicit())
  }

  @Test
  @Config(shadows = [CountingCodec::class])
  fun createAdapterStartsCodecAndReleasesItWhenConfigureFails() {
    CountingCodec.released = 0
    // The cast shows that createAdapter returns a DirectCodecAdapter for this config, and an input
    // index of 0 or more shows the codec was configured and started before it came back.
    val adapter = helper.createAdapter(CodecConfig(info("test.dec"), avc, null, null)) as DirectCodecAdapter
    assertTrue(adapter.codec.dequeueInputBuffer(0) >= 0)
    assertEquals(0, CountingCodec.released)

    // Registers a decoder whose configure step throws, so createAdapter fails partway through
    // building the codec.
    ShadowMediaCodec.addDecoder("bad.dec", ShadowMediaCodec.CodecConfig(64, 64, object : ShadowMediaCodec.CodecConfig.Codec {
      override fun process(input: ByteBuffer, output: ByteBuffer) {}
      override fun onConfigured(format: MediaFormat?, surface: Surface?, crypto: MediaCrypto?, flags: Int) =
        throw IllegalArgumentException("bad format")
    }))
    // The exception reaches the caller with its type and message intact, and the release count
    // rises from 0 to 1: the half-built codec is released before the failure propagates.
    val e = assertThrows(IllegalArgumentException::class.java) {
      helper.createAdapter(CodecConfig(info("bad.dec"), avc, null, null))
    }
    assertEquals("bad format", e.message)
    assertEquals(1, CountingCodec.released)
    // Releases the working codec by hand once the count has been checked, so it stays open for no
    // longer than this test.
    adapter.codec.release()
  }

  @Test
  fun parserFactoryAndFirstLineParse() {
    val main = MainPlaylist("http://127.0.0.1/m.m3u8", listOf())
    val previous = MediaPlaylist("http://127.0.0.1/a.m3u8", listOf())
    // createParser keeps both playlists by identity; the default parser uses MainPlaylist.EMPTY
    // and no previous playlist.
    val parser = helper.createParser(main, previous) as PlaylistParser
    assertSame(main, parser.main)
    assertSame(previous, parser.previous)
    val default = helper.createDefaultParser() as PlaylistParser
    assertSame(MainPlaylist.EMPTY, default.main)
    assertNull(default.previous)

    val uri = Uri.parse("http://127.0.0.1/time")
    fun stream(text: String) = SourceInputStream(text.byteInputStream())
    // Only the first line is parsed, so the trailing "not a date" is ignored; the half-second
    // fraction shows up as the final 500 ms of the result.
    assertEquals(1_704_164_645_500L, helper.parse(uri, stream("2024-01-02T03:04:05.5Z\nnot a date")))
    // The +02:00 offset is subtracted, so this lands on the same UTC second as the line above, 500
    // ms earlier because there is no fraction.
    assertEquals(1_704_164_645_000L, helper.parse(uri, stream("2024-01-02T05:04:05+02:00")))
    // An empty stream has no first line and fails with IOException rather than returning a value.
    assertThrows(IOException::class.java) { helper.parse(uri, stream("")) }
  }

  @Test
  fun restoreState() {
    // With no saved state, the defaults Bundle is copied into the handle, and a null defaults
    // Bundle gives an empty handle.
    assertTrue(MediaCodecHelper.restoreState(null, null).keys().isEmpty())
    assertEquals(1, MediaCodecHelper.restoreState(null, Bundle().apply { putInt("a", 1) }).get<Int>("a"))
    // Saved state holds parallel "keys" and "values" lists matched by position. Key order is kept,
    // and the defaults ("c") are ignored once saved state exists.
    val saved = Bundle().apply {
      putSerializable("keys", arrayListOf("b", "a"))
      putSerializable("values", arrayListOf<Any>(1, "x"))
    }
    val handle = MediaCodecHelper.restoreState(saved, Bundle().apply { putInt("c", 3) })
    assertEquals(listOf("b", "a"), handle.keys().toList())
    assertEquals("x", handle.get<String>("a"))
    // Covers both ways a saved Bundle can be invalid, with the same error message: the lists are
    // missing entirely, or there are more keys than values.
    val mismatch = Bundle().apply { putSerializable("keys", arrayListOf("a")); putSerializable("values", arrayListOf<Any>()) }
    for (bad in listOf(Bundle(), mismatch)) {
      val e = assertThrows(IllegalStateException::class.java) { MediaCodecHelper.restoreState(bad, null) }
      assertEquals("Invalid bundle passed as restored state", e.message)
    }
  }

  @Test
  fun lifecycleEventsAndReportFragment() {
    val controller = Robolectric.buildActivity(OwnerActivity::class.java).create()
    val activity = controller.get()
    // The event reaches the activity's own registry, so its state moves to CREATED.
    MediaCodecHelper.handleLifecycleEvent(activity, Lifecycle.Event.ON_CREATE)
    assertEquals(Lifecycle.State.CREATED, activity.lifecycle.currentState)
    // A plain activity has no registry: nothing happens.
    MediaCodecHelper.handleLifecycleEvent(Robolectric.buildActivity(Activity::class.java).get(), Lifecycle.Event.ON_CREATE)

    MediaCodecHelper.registerLifecycleDispatcher(activity)
    // `single` below fails if the second call added another ReportFragment, so registering twice
    // leaves exactly one fragment under the tag.
    MediaCodecHelper.registerLifecycleDispatcher(activity)
    // One lookup a call: the report fragment under the tag is the one these lines add.
    assertEquals(2, activity.managerLookups)
    assertEquals("androidx.lifecycle.LifecycleDispatcher.report_fragment_tag", activity.fragmentManager.fragments.single { it is ReportFragment }.tag)
    // From API 29 only the callbacks move the state.
    controller.start().resume()
    // Starting and resuming the controller carries the registered activity's lifecycle through to
    // RESUMED.
    assertEquals(Lifecycle.State.RESUMED, activity.lifecycle.currentState)
  }

  @Test
  fun resolvePickers() {
    val activity = Robolectric.buildActivity(Activity::class.java).get()
    // With nothing registered in the package manager, both lookups find no activity.
    assertNull(MediaCodecHelper.resolveResultsActivity(activity))
    assertNull(MediaCodecHelper.resolvePickerActivity(activity))
    // Builds a match whose application carries FLAG_SYSTEM, with one package name for both the
    // activity and its app.
    fun system(name: String) = ResolveInfo().apply {
      activityInfo = ActivityInfo().apply {
        this.name = name
        packageName = "picker.app"
        applicationInfo = ApplicationInfo().apply { packageName = "picker.app"; flags = ApplicationInfo.FLAG_SYSTEM }
      }
    }
    val pm = shadowOf(activity.packageManager)
    pm.addResolveInfoForIntent(Intent("com.google.android.gms.provider.action.PICK_IMAGES"), system("Gms"))
    // Only the first action is registered, so just resolveResultsActivity finds it;
    // resolvePickerActivity looks up a different action and still gets nothing.
    assertEquals("Gms", MediaCodecHelper.resolveResultsActivity(activity)?.activityInfo?.name)
    assertNull(MediaCodecHelper.resolvePickerActivity(activity))
    pm.addResolveInfoForIntent(Intent("androidx.activity.result.contract.action.PICK_IMAGES"), system("X"))
    // The androidx pick action is the one resolvePickerActivity matches.
    assertEquals("X", MediaCodecHelper.resolvePickerActivity(activity)?.activityInfo?.name)
  }

  @Test
  fun sharedFactoryMimeTypesAndMenu() {
    // newInstanceFactory returns one shared instance rather than a new factory on each call.
    assertSame(MediaCodecHelper.newInstanceFactory(), MediaCodecHelper.newInstanceFactory())
    assertEquals("image/*", MediaCodecHelper.mimeTypeFor(Images))
    assertEquals("video/*", MediaCodecHelper.mimeTypeFor(Videos))
    // A mixed image-and-video request has no single wildcard type, so mimeTypeFor gives null.
    assertNull(MediaCodecHelper.mimeTypeFor(ImagesAndVideos))
    val menu = object : MenuModel {}
    // A MenuModel with only default members: opening a submenu reports false, and the remaining
    // calls only need to return without throwing.
    assertFalse(helper.onSubMenuOpened(menu))
    helper.onMenuClosed(menu, true)
    helper.setEnabled(false)
    helper.setActive(true)
  }
}
