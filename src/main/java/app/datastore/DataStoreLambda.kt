/*
 * Packs many small zero-argument bodies into one class. The constructor's id picks a branch of
 * invoke, and value is cast to whatever that branch needs, so a mismatched pair fails with
 * ClassCastException. The branches claim a DataStore file, fetch a saved-state view model, pack a
 * version number, reply to a result, build log messages, get the job scheduler, load preferences,
 * wrap objects and list certificates. Branch 7 loads preferences, and on a parse failure it
 * creates a branch-8 instance that builds the log text.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package app.datastore

import android.app.job.JobScheduler
import android.content.Context
import android.media.MediaCodecInfo
import androidx.lifecycle.SavedStateHandlesVM
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStoreOwner
import channel.ResultReply
import components.Component
import components.ComponentWrapper
import connection.SecureConnection
import handles.StoreHandle
import java.io.File
import java.math.BigInteger
import java.security.cert.X509Certificate
import jobs.JobContext
import json.JsonMaps
import kotlin.jvm.internal.Lambda
import kotlin.jvm.internal.Ref
import logging.Logger
import org.json.JSONException
import prefs.PreferencesStore
import share.ShareHost
import version.Version

// Several lambda bodies share this class; [id] selects which one runs.
class DataStoreLambda(private val id: Int, private val value: Any) : Lambda<Any>(0), () -> Any {

  /**
   * Fills the store's map from its file. A missing or empty file leaves the map untouched, but the
   * store is still marked loaded.
   */
  private fun loadPreferences() {
    val storage = (value as PreferencesStore).storage
    val bytes = storage.readBytes(storage.file)
    val text = if (bytes != null) String(bytes, Charsets.UTF_8) else null
    if (!text.isNullOrEmpty()) {
      val store = value as PreferencesStore
      // Locking the map keeps other users from seeing it half filled. A JSONException resets the
      // store and logs a message built by branch 8.
      synchronized(store.values) {
        try {
          JsonMaps.deserializeAndFillMap(text, store.values)
        } catch (e: JSONException) {
          store.reset()
          Logger.log(32768L, "Preferences", DataStoreLambda(8, e))
        }
      }
    }
    value.loadState.markLoaded()
  }

  override fun invoke(): Any =
    when (id) {
      0 -> {
        val storeFile = (value as DataStoreHolder).produceFile()
        val absolutePath = storeFile.absolutePath
        synchronized(DataStoreHolder.activeFilesLock) {
          // The check and the add run under one lock, so two holders racing on the same absolute
          // path cannot both pass; the second one gets IllegalStateException.
          check(value = absolutePath !in DataStoreHolder.activeFiles) {
            "There are multiple DataStores active for the same file: $storeFile. You should either maintain your DataStore as a singleton or confirm that there is no two DataStore's active on the same file (by confirming that the scope is cancelled)."
          }
          DataStoreHolder.activeFiles.add(element = absolutePath)
        }
        storeFile
      }
      1 -> {
        val owner = value as ViewModelStoreOwner
        val provider = ViewModelProvider(owner, ViewModelProvider.NewInstanceFactory())
        provider.get("androidx.lifecycle.internal.SavedStateHandlesVM", SavedStateHandlesVM::class.java)
      }
      2 -> {
        val version = value as Version
        // Packs major, minor and patch into 32-bit fields with major highest, so 1.2.3 gives 2^64
        // + 2·2^32 + 3. The numbers compare in version order only while minor and patch are
        // non-negative and fit in 32 bits.
        BigInteger.valueOf(version.major.toLong()).shiftLeft(32)
          .or(BigInteger.valueOf(version.minor.toLong())).shiftLeft(32)
          .or(BigInteger.valueOf(version.patch.toLong()))
      }
      3 -> {
        (value as ResultReply).send(null)
        Unit
      }
      4 -> {
        val info = (value as Ref.ObjectRef<*>).element
        "Find avc encoder returning: encoderName = ${(info as MediaCodecInfo).name}, encoderToString = $info"
      }
      5 -> {
        val context = (value as JobContext).context
        context.getSystemService(Context.JOB_SCHEDULER_SERVICE) as JobScheduler
      }
      6 -> "readBytes(): file = ${(value as File).name}"
      7 -> {
        loadPreferences()
        Unit
      }
      8 -> "deserializeAndFillMap(): Failed to deserialize a String due to ${(value as JSONException).message}!"
      9 -> ComponentWrapper(value as Component)
      10 -> StoreHandle(value as StoreSource)
      11 -> {
        val context = (value as ShareHost).context()
        "${context.packageName}.flutter.share_provider"
      }
      else -> {
        // Any id outside 0 to 11 lands here. A null session throws, and each certificate must be
        // an X509Certificate or the cast throws.
        val handshake = (value as SecureConnection).session!!
        handshake.certificates().map { certificate ->
          certificate as X509Certificate
        }
      }
    }
}
