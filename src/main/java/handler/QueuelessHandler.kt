/*
 * Wraps one Android Handler and exposes it as a field for Java callers.
 */
package handler

import android.os.Handler

class QueuelessHandler(@JvmField val handler: Handler)
