package dynamite

import android.content.Context
import android.content.pm.PackageManager
import android.database.Cursor
import android.net.Uri
import android.os.IBinder
import android.os.Parcel
import android.os.RemoteException
import com.google.android.gms.dynamic.IObjectWrapper

interface ModuleVersions {
    fun getLocalModuleVersion(context: Context): Int
    fun getRemoteModuleVersion(context: Context, preferRemote: Boolean): Int
}

class LoadingException(message: String, cause: Throwable? = null) : Exception(message, cause)

/** Per-thread state of a module load: a version cursor kept open for the load. */
class ModuleState {
    @JvmField var cursor: Cursor? = null
}

/** A class loader set up in advance for the remote module APK. */
object LoaderCache {
    @Volatile @JvmField var classLoader: ClassLoader? = null

    @JvmStatic
    fun cachedClassLoader(): ClassLoader? = classLoader
}

/** Calls Google Play services' IDynamiteLoader binder. */
class Loader(private val binder: IBinder) {
    fun obtainData(): Parcel = Parcel.obtain().apply { writeInterfaceToken(DynamiteLoader.DESCRIPTOR) }

    /** Sends [data] (recycled here) and returns the reply after its exception header. */
    @Throws(RemoteException::class)
    fun transact(data: Parcel, code: Int): Parcel {
        val reply = Parcel.obtain()
        try {
            binder.transact(code, data, reply, 0)
            reply.readException()
        } catch (e: RuntimeException) {
            reply.recycle()
            throw e
        } finally {
            data.recycle()
        }
        return reply
    }

    @Throws(RemoteException::class)
    fun queryForCursor(context: IObjectWrapper, preferRemote: Boolean, startTime: Long): IObjectWrapper {
        val data = obtainData()
        data.writeStrongBinder(context.asBinder())
        data.writeString(DynamiteLoader.MODULE)
        data.writeInt(if (preferRemote) 1 else 0)
        data.writeLong(startTime)
        val reply = transact(data, 7)
        val result = IObjectWrapper.Stub.asInterface(reply.readStrongBinder())
        reply.recycle()
        return result
    }
}

/** Finds the Google Play services module loader for the maps module. */
object DynamiteLoader {
    const val MODULE = "com.google.android.gms.maps_dynamite"
    const val DESCRIPTOR = "com.google.android.gms.dynamite.IDynamiteLoader"
    private const val GMS = "com.google.android.gms"

    /** Whether the V2 loader is used; null until decided. */
    @JvmField var useV2: Boolean? = null
    @JvmField var v2Disabled = false
    @JvmField var remoteApkPath: String? = null
    @JvmField val moduleState = ThreadLocal<ModuleState?>()
    @JvmField val requestStartTime: ThreadLocal<Long> = ThreadLocal.withInitial { 0L }

    /** Fails unless the loader can load the V2 dynamite loader class. */
    @JvmStatic
    @Throws(LoadingException::class)
    fun checkClassLoader(cl: ClassLoader) {
        try {
            cl.loadClass("com.google.android.gms.dynamiteloader.DynamiteLoaderV2")
        } catch (e: ClassNotFoundException) {
            throw LoadingException("Failed to instantiate dynamite loader", e)
        }
    }

    @JvmStatic
    fun isLoaderAvailable(context: Context): Boolean = try {
        context.packageManager.getPackageInfo(GMS, 0)
        true
    } catch (e: PackageManager.NameNotFoundException) {
        false
    }

    /** Asks Play services' module provider for the module version, and with [withPath] for its APK path. */
    @JvmStatic
    @Throws(LoadingException::class)
    fun queryRemoteVersion(context: Context, preferRemote: Boolean, withPath: Boolean): Int {
        val uri = Uri.parse("content://com.google.android.gms.chimera/" + (if (preferRemote) "api_force_staging" else "api") + "/" + MODULE)
        val cursor = try {
            context.contentResolver.query(uri, null, null, null, null)
        } catch (e: Exception) {
            throw LoadingException("V2 version check failed: $e", e)
        }
        cursor.use {
            if (it == null || !it.moveToFirst()) throw LoadingException("Failed to connect to dynamite module ContentResolver.")
            if (withPath) remoteApkPath = if (it.columnCount > 1) it.getString(1) else null
            return it.getInt(0)
        }
    }

    /** The loader binder from the Play services package, or null when it can't be reached. */
    @JvmStatic
    fun getLoader(context: Context): Loader? = try {
        val gms = context.createPackageContext(GMS, Context.CONTEXT_INCLUDE_CODE or Context.CONTEXT_IGNORE_SECURITY)
        Loader(gms.classLoader.loadClass("com.google.android.gms.chimera.container.DynamiteLoaderImpl").getConstructor().newInstance() as IBinder)
    } catch (e: Exception) {
        null
    }
}
