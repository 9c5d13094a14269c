/*
 * Pairs a thread priority with an optional StrictMode thread policy.
 */
package threading

import android.os.StrictMode

class ThreadConfig(@JvmField val priority: Int, @JvmField val threadPolicy: StrictMode.ThreadPolicy?)
