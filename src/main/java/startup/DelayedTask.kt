package startup

import android.content.Context
import androidx.profileinstaller.ProfileInstaller

/** Task 0 of the profile installer: writes the baseline profile off the main thread. */
class DelayedTask(private val context: Context, id: Int) : Runnable {
    override fun run() {
        Thread { ProfileInstaller.writeProfile(context) }.start()
    }
}
