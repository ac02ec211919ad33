/*
 * Drives the lock screen from two observers. When the lifecycle monitor reports a matching
 * activity in the foreground while the repository is locked, it covers that activity with a
 * non-cancelable splash dialog, waits 500 ms and starts a biometric challenge. If no challenge is
 * available, it signs out the listed authorities, unlocks and shows a no-biometric dialog. When
 * the repository reports it is unlocked, it removes the cover, cancels the challenge and dismisses
 * the alert dialog. The shared fields obscureScreen and dialog are guarded by this instance's
 * monitor.
 */
package app.lock

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.provider.Settings
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.databinding.Observable
import app.biometric.BiometricAuthenticator
import app.biometric.BiometricChallenge
import app.biometric.BiometricChallengeLegacy
import app.biometric.BiometricPromptInfo
import app.browser.DialogCallback
import app.browser.SplashDialogFragment
import app.config.AppPrefs
import app.login.ExplicitLogoutCommand
import app.ui.tasks.ActivityLifecycleMonitor
import edu.mbl.m.R
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.lang.ref.WeakReference
import kotlin.coroutines.suspendCoroutine
import welbemex.kurogo.application.KurogoApplication.getApplication

private const val OBSCURE_SCREEN_DIALOG_TAG = "obscure_screen_dialog"

class AppLockUi(
        context: Context,
        internal val coroutineScope: CoroutineScope,
        internal val appLockRepository: AppLockRepository,
        private val activityLifecycleMonitor: ActivityLifecycleMonitor
  ){

  /**
   * Only the application context is kept, so this long-lived object holds no reference to an
   * activity.
   */
  private val context = context.applicationContext

  @JvmField
  val securitySettingsIntent = lazy { Intent(Settings.ACTION_SECURITY_SETTINGS) }

  /**
   * Built on the first call to getBiometricChallenge. API 23 and up use BiometricAuthenticator;
   * older devices get the legacy challenge, which also needs activity results and a way to fetch
   * the current activity.
   */
  private val biometricChallengeLazy by lazy {
    when {
      Build.VERSION.SDK_INT >= 23 -> BiometricAuthenticator(this.context, coroutineScope)
      else                        -> BiometricChallengeLegacy(this.context, coroutineScope,
                                                              getApplication().activityResults,
                                                              activityLifecycleMonitor::getActivity)
    }
  }

  /**
   * Held weakly, so this reference alone does not keep the cover fragment alive.
   */
  internal var obscureScreen: WeakReference<SplashDialogFragment>? = null

  internal var dialog: AlertDialog? = null

  init {

    appLockRepository.addOnPropertyChangedCallback(
            object : Observable.OnPropertyChangedCallback() {
              override fun onPropertyChanged(sender: Observable, propertyId: Int) {
                // data-binding property id of the lock state
                if (propertyId == 4 && !appLockRepository.getLockState().isLocked) {
                  synchronized(this@AppLockUi) {
                    obscureScreen?.get()?.dismissDialog()
                    obscureScreen = null
                  }
                  // Calling this creates the challenge if it does not exist yet, because the lazy
                  // builds it on first access.
                  getBiometricChallenge().cancel()
                  dismissDialog()
                }
              }
            })

    activityLifecycleMonitor.addListener(object : Observable.OnPropertyChangedCallback() {
      override fun onPropertyChanged(sender: Observable?, propertyId: Int) {
        when (propertyId) {
          // data-binding property ids of the monitor's state
          3, 1 -> when {

            activityLifecycleMonitor.isInForeground -> {
              val activity = activityLifecycleMonitor.currentActivity
              when {

                // Only activities whose class name contains "welbemex" get the lock screen.
                activity?.javaClass?.name?.contains("welbemex") == true ->

                  if (dialog?.isShowing != true) {
                    // Skipped while an alert dialog is showing, so a second foreground event does
                    // not stack another lock screen on top of it.
                    appLockRepository.getLockState().run {
                      if (isLocked) {
                        coroutineScope.launch {
                          showLockScreen(kgoAuthorities)
                        }
                      }
                    }
                  }
              }
            }
          }
        }
      }
    })
  }

  fun getBiometricChallenge(): BiometricChallenge = biometricChallengeLazy

  @Synchronized
  fun dismissDialog() {
    dialog?.also {
      it.dismiss()
      dialog = null
    }
  }

  @Suppress("DEPRECATION")
  fun isSecuritySettingsAvailable() =
          securitySettingsIntent.value.let {
            context.packageManager
                    .queryIntentActivities(it, PackageManager.MATCH_DEFAULT_ONLY)
                    .isNotEmpty()
          }

  fun signOut(activity: AppCompatActivity, kgoAuthorities: List<String>) {
    coroutineScope.launch {
      performSignOut(activity, kgoAuthorities)
    }
  }

  /**
   * The repository is unlocked only after signOutAll returns for the listed authorities.
   */
  internal suspend fun performSignOut(
          activity: AppCompatActivity,
          kgoAuthorities: List<String>
  ) {
    ExplicitLogoutCommand().signOutAll(activity, kgoAuthorities)
    appLockRepository.unlock()
  }

  private suspend fun showLockScreen(kgoAuthorities: List<String>) {
    // The activity is fetched on the caller's dispatcher; the cover and prompt are then built on
    // Main, where fragment transactions and dialogs must run.
    val activity = activityLifecycleMonitor.getActivity()

    withContext(Dispatchers.Main) {
      showStep(activity, kgoAuthorities)
    }
  }

  private suspend fun showStep(activity: AppCompatActivity, kgoAuthorities: List<String>) {
    val fragment = awaitObscureScreen(activity)

    // After the 500 ms pause the lock state is read again. If another path unlocked the app in the
    // meantime, the cover is dismissed instead of prompting.
    delay(500)

    if (appLockRepository.getLockState().isLocked) {
      // A false result means no biometric challenge is available, so every listed authority is
      // signed out and the no-biometric dialog is shown on Main.
      if (!showTimeoutPrompt(activity, fragment, kgoAuthorities)) {
          performSignOut(activity, kgoAuthorities)
          synchronized(this@AppLockUi) {
            coroutineScope.launch(Dispatchers.Main) {
              showNoBiometricDialog(this@AppLockUi, activity)
            }
          }
        }
    } else {
      fragment.dismissDialog()
    }
  }

  private suspend fun awaitObscureScreen(activity: AppCompatActivity) =
    suspendCoroutine<SplashDialogFragment> {

      // Locks on the SplashDialogFragment companion, so the tag lookup and show are serialized
      // across all callers, not just this instance.
      synchronized(SplashDialogFragment) {

        val fragmentManager = activity.supportFragmentManager
        val fragments = fragmentManager.fragments
        // Reuses a cover already in this activity's fragment manager under the tag; otherwise it
        // creates a new one.
        val result = fragments.firstOrNull {
          it.tag == OBSCURE_SCREEN_DIALOG_TAG
        } as? SplashDialogFragment ?: SplashDialogFragment()

        // Wraps the continuation, so the coroutine stays suspended until this callback receives
        // the fragment.
        WeakLockResultCallback(this, it).apply {
          when {
            // An added fragment goes straight to the callback; otherwise it is shown with
            // DialogCallback as its attach listener.
            result.isAdded ->
              invoke(result)
            else           -> {
              result.onAttachListener = DialogCallback(this, result)
              // Back must not remove the cover while the app is locked.
              result.isCancelable = false
              result.show(activity.supportFragmentManager, OBSCURE_SCREEN_DIALOG_TAG)
            }
          }
        }
      }
    }

  /**
   * Returns true as soon as the challenge is started, not when it succeeds; BiometricResultAction
   * later handles the outcome with the activity, cover and authorities. Returns false when
   * isAvailable rejects the prompt info.
   */
  internal fun showTimeoutPrompt(
          activity: AppCompatActivity,
          splashFragment: SplashDialogFragment,
          kgoAuthorities: List<String>
  ): Boolean {
    val timeoutPromptInfo = BiometricPromptInfo(
            title = context.getString(R.string.biometric_challenge_app_lock_timeout_title_format,
                                      AppPrefs.getAppName()),
            description = context.getString(
                            R.string.biometric_challenge_app_lock_timeout_description),
            negativeButtonText = context.getString(
                    R.string.biometric_challenge_app_lock_timeout_negative_button),
            useSplashForeground = true)

    return when {
      getBiometricChallenge().isAvailable(timeoutPromptInfo) -> {
        getBiometricChallenge().challenge(
                timeoutPromptInfo, activity,
                BiometricResultAction(this, activity, splashFragment, kgoAuthorities))
        true
      }

      else                                                   -> false
    }
  }
}
