/*
 * Supplies media plumbing through several interfaces. Codec listing reads the platform
 * MediaCodecList, adapter creation builds, configures and starts a codec, the playlist factory
 * returns PlaylistParser instances, and the menu and feature hooks give fixed answers. Static
 * helpers rebuild a SavedStateHandle from a Bundle, pass lifecycle events to an activity's
 * registry, look up photo-picker activities, map picker kinds to MIME types and install the
 * lifecycle report fragment. The class holds no fields, and both constructors ignore their
 * argument.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package app.media

import android.app.Activity
import android.app.FragmentManager
import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.ResolveInfo
import android.media.MediaCodec
import android.media.MediaCodecInfo
import android.media.MediaCodecList
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Parcelable
import android.os.Trace
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LifecycleRegistry
import androidx.lifecycle.ReportFragment
import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.ViewModelProvider
import codec.CodecAdapter
import codec.CodecAdapterFactory
import codec.CodecConfig
import codec.CodecList
import codec.DirectCodecAdapter
import datasource.SourceInputStream
import java.io.BufferedReader
import java.io.IOException
import java.io.InputStreamReader
import java.util.ArrayList
import java.util.HashMap
import java.util.LinkedHashMap
import menu.MenuCallback
import menu.MenuModel
import parsing.StreamParser
import picker.Images
import picker.ImagesAndVideos
import picker.Videos
import picker.VisualMediaKind
import playlist.MainPlaylist
import playlist.MediaPlaylist
import playlist.PlaylistParser
import playlist.PlaylistParserFactory
import settings.Settings
import util.Parsing

open class MediaCodecHelper : MenuCallback, StreamParser, PlaylistParserFactory, CodecAdapterFactory, CodecList {

  constructor(owner: Any?)

  constructor(settings: Settings?)

  final override fun getCodecInfoAt(index: Int): MediaCodecInfo = MediaCodecList.getCodecInfoAt(index)

  final override fun getCodecCount(): Int = MediaCodecList.getCodecCount()

  final override fun isFeatureSupported(feature: String, capabilities: MediaCodecInfo.CodecCapabilities): Boolean = false

  final override fun secureDecodersExplicit(): Boolean = false

  final override fun onSubMenuOpened(menu: MenuModel): Boolean = false

  /**
   * True only for the secure-playback feature on video/avc; every other name and MIME pair counts
   * as optional.
   */
  final override fun isFeatureRequired(
      name: String,
      mime: String,
      capabilities: MediaCodecInfo.CodecCapabilities,
  ): Boolean = "secure-playback".equals(name) && "video/avc".equals(mime)

  @Throws(IOException::class)
  final override fun createAdapter(configuration: CodecConfig): CodecAdapter {
    // Declared outside the try so the catch blocks can release a codec that was created but then
    // failed to configure or start. Configure must run before start.
    var codec: MediaCodec? = null
    try {
      codec = createCodec(configuration)

      Trace.beginSection("configureCodec")
      codec.configure(configuration.mediaFormat, configuration.surface, configuration.crypto, 0)
      Trace.endSection()

      Trace.beginSection("startCodec")
      codec.start()
      Trace.endSection()
      return DirectCodecAdapter(codec)
    } catch (e: IOException) {
      // Releasing before rethrowing frees the codec. A null here means createCodec itself threw.
      codec?.release()
      throw e
    } catch (e: RuntimeException) {
      codec?.release()
      throw e
    }
  }

  final override fun createParser(main: MainPlaylist, previous: MediaPlaylist?): StreamParser =
    PlaylistParser(main, previous)

  final override fun createDefaultParser(): StreamParser = PlaylistParser(MainPlaylist.EMPTY, null)

  @Throws(IOException::class)
  final override fun parse(uri: Uri, stream: SourceInputStream): Any? {
    // Only the first line is read and passed to Parsing.parseValue; that line is null when the
    // stream is empty.
    val reader = BufferedReader(InputStreamReader(stream))
    val readLine = reader.readLine()
    return Parsing.parseValue(readLine)
  }

  final override fun onMenuClosed(menu: MenuModel, allMenusAreClosing: Boolean) {}

  open fun setEnabled(enabled: Boolean) {}

  open fun setActive(active: Boolean) {}

  companion object {

    @JvmStatic
    @Throws(IOException::class)
    fun createCodec(configuration: CodecConfig): MediaCodec {
      val codecName = configuration.codecInfo.name
      Trace.beginSection("createCodec:$codecName")
      val codec = MediaCodec.createByCodecName(codecName)
      Trace.endSection()
      return codec
    }

    @JvmStatic
    fun restoreState(savedState: Bundle?, args: Bundle?): SavedStateHandle {
      // With no saved state, args alone seed the handle. When saved state exists, args are
      // ignored.
      if (savedState == null) {
        return if (args == null) {
          // we don't have saved state and we don't want to restore any values
          SavedStateHandle()
        } else {
          val state = HashMap<String, Any?>()
          for (key in args.keySet()) {
            state[key] = args[key]
          }
          SavedStateHandle(state)
        }
      }
      // Unparceling the stored values needs a class loader that can see their classes.
      savedState.classLoader = SavedStateHandle::class.java.classLoader!!

      val keys: ArrayList<*>? = savedState.getParcelableArrayList<Parcelable>("keys")
      val values: ArrayList<*>? = savedState.getParcelableArrayList<Parcelable>("values")

      // keys and values are parallel lists. A missing list or a size mismatch throws
      // IllegalStateException, and the LinkedHashMap keeps their order.
      check(keys != null && values != null && keys.size == values.size) { "Invalid bundle passed as restored state" }

      val state = LinkedHashMap<String, Any?>()
      for (index in 0 until keys.size) {
        state[keys[index] as String] = values[index]
      }
      return SavedStateHandle(state)
    }

    @JvmStatic
    fun handleLifecycleEvent(activity: Activity, event: Lifecycle.Event) {
      // An activity whose lifecycle is not a LifecycleRegistry gets no event.
      if (activity is LifecycleOwner) {
        val lifecycle: Lifecycle = activity.lifecycle
        if (lifecycle is LifecycleRegistry) {
          lifecycle.handleLifecycleEvent(event)
        }
      }
    }

    /**
     * Returns null when no system app handles the action in the default category.
     */
    @JvmStatic
    fun resolveResultsActivity(activity: Activity): ResolveInfo? =
      activity.packageManager
        .resolveActivity(Intent("com.google.android.gms.provider.action.PICK_IMAGES"), PackageManager.MATCH_DEFAULT_ONLY or PackageManager.MATCH_SYSTEM_ONLY)

    @JvmStatic
    fun newInstanceFactory(): ViewModelProvider.NewInstanceFactory {
      // The library creates the shared factory once and returns it on later calls.
      return ViewModelProvider.NewInstanceFactory.instance
    }

    @JvmStatic
    fun resolvePickerActivity(activity: Activity): ResolveInfo? =
      activity.packageManager
        .resolveActivity(Intent("androidx.activity.result.contract.action.PICK_IMAGES"), PackageManager.MATCH_DEFAULT_ONLY or PackageManager.MATCH_SYSTEM_ONLY)

    /**
     * Images and videos together have no single wildcard type, so that kind yields null.
     */
    @JvmStatic
    fun mimeTypeFor(input: VisualMediaKind): String? =
      when (input) {
        is Images -> "image/*"
        is Videos -> "video/*"
        is ImagesAndVideos -> null
      }

    @JvmStatic
    fun registerLifecycleDispatcher(activity: Activity) {
      // On Q and later the callbacks are registered as well, while the report fragment is added on
      // every version.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
        activity.registerActivityLifecycleCallbacks(ReportFragment.LifecycleCallbacks())
      }
      val manager: FragmentManager = activity.getFragmentManager()
      if (manager.findFragmentByTag("androidx.lifecycle.LifecycleDispatcher.report_fragment_tag") == null) {
        val transaction = manager.beginTransaction()
        transaction.add(ReportFragment(), "androidx.lifecycle.LifecycleDispatcher.report_fragment_tag")
        transaction.commit()
        // Running pending transactions right away attaches the fragment now, so a second call
        // finds it by tag and adds no duplicate.
        manager.executePendingTransactions()
      }
    }
  }
}
