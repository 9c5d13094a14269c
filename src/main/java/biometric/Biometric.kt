/*
 * Runs biometric or device-credential authentication from a headless fragment whose settings,
 * executor and callback live in an activity-scoped view model. showBiometricPrompt builds the
 * platform prompt from those values and adjusts the builder calls to the SDK level.
 * showCredentialConfirmation launches the lock screen check instead, and onActivityResult turns
 * its result into callback calls. Both paths deliver results through the view model's executor.
 */
package biometric

import android.app.Activity
import android.app.KeyguardManager
import android.content.Intent
import android.hardware.biometrics.BiometricManager
import android.hardware.biometrics.BiometricPrompt
import android.os.Build
import android.os.CancellationSignal
import android.os.Handler
import android.os.Looper
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import compat.AuthInjector
import java.util.concurrent.Executor
import javax.crypto.Cipher

/** Zero for [allowedAuthenticators] means none chosen. */
class PromptSettings(
    @JvmField val title: CharSequence,
    @JvmField val allowedAuthenticators: Int,
    @JvmField val deviceCredentialAllowed: Boolean
)

/**
 * Holds the prompt's inputs; the fragment reads them through the activity, so they must be set
 * before a prompt is shown.
 */
class PromptViewModel : ViewModel() {
    @JvmField var executor: Executor? = null
    @JvmField var callback: BiometricPrompt.AuthenticationCallback? = null
    @JvmField var promptSettings: PromptSettings? = null
    @JvmField var cryptoObject: Any? = null
    @JvmField var negativeButtonText: String? = null
    @JvmField var usingCredentialFallback = false
    @JvmField var delayingPrompt = false
}

/** Asks the platform whether the given authenticators can be used; 0 means they can. */
class AuthAvailability(private val injector: AuthInjector) {
    fun canAuthenticate(authenticators: Int): Int {
        // BiometricManager is missing below Q, so those levels always report no hardware.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) return BiometricManager.BIOMETRIC_ERROR_NO_HARDWARE
        val manager = injector.context.getSystemService(BiometricManager::class.java)
            ?: return BiometricManager.BIOMETRIC_ERROR_NO_HARDWARE
        // On Q only the no-argument check exists, so the authenticators passed in are ignored
        // there.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) manager.canAuthenticate(authenticators) else manager.canAuthenticate()
    }
}

/** Headless fragment that shows the platform's biometric prompt for the activity's view model. */
class PromptFragment : Fragment() {
    @JvmField
    val handler = Handler(Looper.getMainLooper())

    /**
     * Scoped to the activity, so each read returns the same instance that the caller filled in.
     */
    val viewModel: PromptViewModel
        get() = ViewModelProvider(requireActivity()).get(PromptViewModel::class.java)

    /**
     * Resolves the authenticator mask. Explicit bits win; otherwise settings(0, false) gives
     * BIOMETRIC_WEAK and settings(0, true) gives 33023. No settings gives 0.
     */
    private fun authenticators(settings: PromptSettings?): Int {
        if (settings == null) return 0
        if (settings.allowedAuthenticators != 0) return settings.allowedAuthenticators
        return if (settings.deviceCredentialAllowed) 33023 else BiometricManager.Authenticators.BIOMETRIC_WEAK
    }

    /**
     * In Kotlin, `and` binds tighter than `!=`, so this tests the DEVICE_CREDENTIAL bit of the
     * resolved mask.
     */
    fun isDeviceCredentialPrompt(): Boolean =
        authenticators(viewModel.promptSettings) and BiometricManager.Authenticators.DEVICE_CREDENTIAL != 0

    /** Opens the lock screen's credential check. */
    fun showCredentialConfirmation() {
        // The `!!` throws if the keyguard service is unavailable.
        val keyguard = requireContext().getSystemService(KeyguardManager::class.java)!!
        val intent = keyguard.createConfirmDeviceCredentialIntent(viewModel.promptSettings?.title, null)
        // When there is no intent to launch, the callback gets a no-credential error instead.
        if (intent == null) {
            report { it.onAuthenticationError(BiometricPrompt.BIOMETRIC_ERROR_NO_DEVICE_CREDENTIAL, "No device credential") }
            return
        }
        // onActivityResult matches on request code 1.
        startActivityForResult(intent, 1)
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode != 1) return
        report {
            // Only RESULT_OK counts as success; any other result code is reported as a user
            // cancel.
            if (resultCode == Activity.RESULT_OK) {
                it.onAuthenticationSucceeded(
                    BiometricPrompt.AuthenticationResult(null, BiometricPrompt.AUTHENTICATION_RESULT_TYPE_DEVICE_CREDENTIAL)
                )
            } else {
                it.onAuthenticationError(BiometricPrompt.BIOMETRIC_ERROR_USER_CANCELED, "")
            }
        }
    }

    /**
     * Runs the event on the view model's executor; if the callback or executor is missing, the
     * event is dropped.
     */
    private fun report(event: (BiometricPrompt.AuthenticationCallback) -> Unit) {
        val vm = viewModel
        val callback = vm.callback ?: return
        vm.executor?.execute { event(callback) }
    }

    fun showBiometricPrompt() {
        val vm = viewModel
        // Returns without showing anything if the settings, executor or callback are missing.
        val settings = vm.promptSettings ?: return
        val executor = vm.executor ?: return
        val callback = vm.callback ?: return
        val builder = BiometricPrompt.Builder(requireContext()).setTitle(settings.title)
        val credential = isDeviceCredentialPrompt()
        // R and later take the full mask, Q takes only a credential flag, and older levels take
        // neither.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            builder.setAllowedAuthenticators(authenticators(settings))
        } else if (Build.VERSION.SDK_INT == Build.VERSION_CODES.Q) {
            builder.setDeviceCredentialAllowed(credential)
        }
        // The platform rejects a negative button when device credential is allowed, so the button
        // is added only when credential is off or the level is below Q.
        if (!credential || Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            builder.setNegativeButton(vm.negativeButtonText ?: getString(android.R.string.cancel), executor) { _, _ ->
                callback.onAuthenticationError(BiometricPrompt.BIOMETRIC_ERROR_USER_CANCELED, "")
            }
        }
        // A non-null crypto object that is not a Cipher throws here.
        val cipher = vm.cryptoObject as Cipher?
        if (cipher != null) {
            builder.build().authenticate(BiometricPrompt.CryptoObject(cipher), CancellationSignal(), executor, callback)
        } else {
            builder.build().authenticate(CancellationSignal(), executor, callback)
        }
    }
}

/**
 * Wraps showing the prompt in a Runnable so the call can be posted or run later.
 */
class ShowPromptTask(private val fragment: PromptFragment) : Runnable {
    override fun run() = fragment.showBiometricPrompt()
}

/** Help text that falls back to empty once [resetRunnable] runs. */
class HelpDialog(@JvmField val helpView: TextView?) {
    @JvmField
    val handler = Handler(Looper.getMainLooper())

    /**
     * Clears the help text; if there is no view, it does nothing.
     */
    @JvmField
    val resetRunnable = Runnable { helpView?.text = null }
}
