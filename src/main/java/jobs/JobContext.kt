/*
 * Wraps an Android Context in a field that Java callers read directly.
 */
package jobs

import android.content.Context

class JobContext(@JvmField val context: Context)
