/*
 * Runs a biometric prompt for an authority and, on success, reloads the constructor's url in the
 * activity. A failed prompt instead opens a dialog that offers a retry or a sign-out. show
 * switches to the main thread and calls showIfAvailable, which builds the prompt info, checks that
 * biometrics can be used and starts the challenge. The outcome arrives later through a callback.
 * The dialog field holds whichever dialog is currently open, and dismissDialog clears it. The
 * authenticator is created lazily on first use.
 */
package app.login

import android.content.Context
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import app.CoroutineUtils
import app.biometric.BiometricAuthenticator
import app.biometric.BiometricChallenge
import app.fragment.ModuleNavigator
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import welbemex.kurogo.activity.ModuleActivity

internal class BiometricAuthenticationChallengeUi(
    val activity: ModuleActivity,
    @JvmField val coroutineScope: CoroutineScope,
    @JvmField val url: String
) {
    var dialog: AlertDialog? = null
    val context: Context = activity.applicationContext
    /**
     * Built on the first access to manager, which is the first showIfAvailable call, so no
     * authenticator exists until a prompt is needed.
     */
    private val managerLazy = lazy {
        BiometricAuthenticator(context, coroutineScope)
    }
    private val manager: BiometricChallenge by managerLazy

    /**
     * onFailure runs only when the prompt cannot be shown at all; a failed or cancelled prompt is
     * handled inside the challenge callback instead.
     */
    fun show(authority: String, onFailure: () -> Unit) {
        coroutineScope.launch {
            withContext(Dispatchers.Main) {
                if (!showIfAvailable(activity, authority)) {
                    onFailure()
                }
            }
        }
    }

    private fun showIfAvailable(host: AppCompatActivity, authority: String): Boolean {
        val promptInfo = CoroutineUtils.buildPromptInfo(context)

        // Returns true as soon as the challenge is started, before the user has responded.
        return if (manager.isAvailable(promptInfo)) {
            manager.challenge(promptInfo, host, { result ->
                when {
                    result is BiometricChallenge.Result.Success -> {
                        // Skips cancelling the prompt and loading the url when the activity is
                        // finishing or already destroyed.
                        if (!activity.isFinishing && !activity.isDestroyed) {
                            coroutineScope.launch {
                                withContext(Dispatchers.Main) {
                                    manager.cancel()
                                    dismissDialog()
                                }
                            }
                            // Loads the url given to the constructor.
                            activity.loadUrlAsync(this.url, true)
                        }
                    }

                    CoroutineUtils.isFailure(result) -> {
                        dismissDialog()

                        // Retry calls show again, with sign-out as its onFailure, so the user is
                        // signed out if biometrics are no longer available on the retry.
                        this.dialog = ModuleNavigator.showBiometricCanceledDialog(
                            host,
                            { show(authority) { signOut(host, authority) } },
                            { signOut(host, authority) }
                        )
                    }

                    else -> {
                        manager.cancel()
                        coroutineScope.launch {
                            withContext(Dispatchers.Main) {
                                manager.cancel()
                                dismissDialog()
                            }
                        }
                    }
                }
            })
            true
        } else {
            false
        }
    }

    /**
     * Clearing the field after dismissing keeps a later call from dismissing the same dialog a
     * second time.
     */
    @Synchronized
    fun dismissDialog() {
        dialog?.dismiss()
        dialog = null
    }

    /**
     * Launched in the shared scope because signOutAll suspends while its network calls finish.
     */
    private fun signOut(activity: AppCompatActivity, authority: String) {
        coroutineScope.launch {
            ExplicitLogoutCommand().signOutAll(activity, listOf(authority))
        }
    }
}
