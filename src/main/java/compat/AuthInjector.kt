package compat

import android.content.Context

/** Supplies the context that availability checks query. */
class AuthInjector(@JvmField val context: Context, @JvmField val mode: Int)
