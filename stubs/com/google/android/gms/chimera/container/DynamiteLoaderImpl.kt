// Stand-in for Google Play services' dynamite module loader (IDynamiteLoader), not served by a registry.
package com.google.android.gms.chimera.container

import android.database.MatrixCursor
import android.os.Binder
import android.os.Parcel
import com.google.android.gms.dynamic.ObjectWrapper

/** Answers the loader's version transactions from [modules], the installed module versions. */
class DynamiteLoaderImpl : Binder() {
    companion object {
        @JvmField var apiVersion = 3
        @JvmField val modules = HashMap<String, Int>()
    }

    override fun onTransact(code: Int, data: Parcel, reply: Parcel?, flags: Int): Boolean {
        if (code != 3 && code != 5 && code != 6 && code != 7) return super.onTransact(code, data, reply, flags)
        data.enforceInterface("com.google.android.gms.dynamite.IDynamiteLoader")
        reply!!.writeNoException()
        if (code == 6) {
            reply.writeInt(apiVersion)
            return true
        }
        data.readStrongBinder()
        val version = modules[data.readString()] ?: 0
        if (code == 7) {
            val cursor = MatrixCursor(arrayOf("version"))
            if (version > 0) cursor.addRow(arrayOf(version))
            reply.writeStrongBinder(ObjectWrapper.wrap(cursor).asBinder())
        } else {
            reply.writeInt(version)
        }
        return true
    }
}
