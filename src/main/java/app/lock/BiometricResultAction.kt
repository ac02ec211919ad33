/*
 * Handles the outcome of a biometric challenge on the app lock screen. Success unlocks the
 * repository. A retryable result shows a dialog only while the repository still reports locked;
 * that dialog either retries through showTimeoutPrompt or signs out. System-cancel and timeout
 * errors show the same dialog without checking the lock. A lockout error signs out inside the UI's
 * coroutine scope, and all other results are ignored.
 */
package app.lock

import androidx.appcompat.app.AppCompatActivity
import app.CoroutineUtils
import app.biometric.BiometricChallenge
import app.biometric.BiometricChallenge.Result.Error.ErrorType
import app.browser.SplashDialogFragment
import app.fragment.ModuleNavigator
import kotlinx.coroutines.launch

class BiometricResultAction(
    private val ui: AppLockUi,
    private val context: AppCompatActivity,
    private val splashFragment: SplashDialogFragment,
    private val kgoAuthorities: List<String>,
) : (BiometricChallenge.Result) -> Unit {
    override fun invoke(
        biometricResult: BiometricChallenge.Result,
    ) {
        when {
            biometricResult is BiometricChallenge.Result.Success -> ui.appLockRepository.unlock()
            // This is tested before the error-type branch, so a retryable error never reaches the
            // SYSTEM_CANCELED or TIMEOUT handling below.
            CoroutineUtils.isRetryable(biometricResult) -> {
                if (ui.appLockRepository.getLockState().isLocked) {
                    // Any open dialog is dismissed before ui.dialog is overwritten, so the
                    // previous one is not left showing without a reference.
                    ui.dismissDialog()
                    ui.dialog = ModuleNavigator.showBiometricCanceledDialog(context,
                        { ui.showTimeoutPrompt(context, splashFragment, kgoAuthorities) },
                        {
                            ui.signOut(
                                context,
                                kgoAuthorities
                            )
                        })
                }
            }
            else -> when ((biometricResult as? BiometricChallenge.Result.Error)?.errorType) {
                // A result that is not an Error gives a null type here and falls through to the
                // empty else branch.
                ErrorType.SYSTEM_CANCELED,
                ErrorType.TIMEOUT -> {
                    ui.dismissDialog()
                    ui.dialog = ModuleNavigator.showBiometricCanceledDialog(
                        context,
                        { ui.showTimeoutPrompt(context, splashFragment, kgoAuthorities) },
                        { ui.signOut(context, kgoAuthorities) }
                    )
                }
                ErrorType.LOCKOUT -> {
                    // Sign-out is launched as a coroutine, so invoke returns without waiting for
                    // it to finish.
                    ui.coroutineScope.launch {
                        ui.performSignOut(context, kgoAuthorities)
                    }
                }
                else -> {
                    // other results need no action
                }
            }
        }
    }
}
