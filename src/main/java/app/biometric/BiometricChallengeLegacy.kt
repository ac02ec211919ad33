/*
 * Each challenge runs on the main thread: it builds the confirm-credential intent, registers a
 * listener on activityResultEvent, then starts the screen for a result with
 * REQUEST_CODE_CONFIRM_CREDENTIAL. The current field holds the running listener. take() compares
 * and clears it under this object's lock, so the first of a matching result, a launch failure or
 * cancel wins, and the others do nothing. A newer challenge replaces current and unregisters the
 * older listener, whose callback then never fires.
 */
package app.biometric

import android.app.Activity
import android.app.KeyguardManager
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Log
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import app.ui.tasks.ActivityResult
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import util.events.ListenerRegistry

/**
 * [BiometricChallenge] for API levels below 23: the system's confirm-credential screen
 * (KeyguardManager.createConfirmDeviceCredentialIntent), started for a result.
 *
 * Success only for RESULT_OK of the activity this challenge started, seen on
 * [activityResultEvent]; any other result code is USER_CANCELED.
 */
class BiometricChallengeLegacy(
    context: Context,
    private val coroutineScope: CoroutineScope,
    private val activityResultEvent: ListenerRegistry<ActivityResult>,
    private val activityProvider: suspend () -> AppCompatActivity,
) : BiometricChallenge {

    /**
     * Only the application context is kept, so this long-lived object doesn't hold an Activity;
     * the given context is the fallback if that is null.
     */
    private val context: Context = context.applicationContext ?: context

    private val mainHandler = Handler(Looper.getMainLooper())

    /**
     * Listener of the running challenge; taken by its first result or by [cancel].
     */
    private var current: ((ActivityResult) -> Unit)? = null

    override fun isAvailable(info: BiometricPromptInfo): Boolean =
        keyguardManager()?.isKeyguardSecure == true

    override fun challenge(
        info: BiometricPromptInfo,
        activity: AppCompatActivity,
        onResult: (BiometricChallenge.Result) -> Unit,
    ) {
        coroutineScope.launch(Dispatchers.Main) {
            val intent = keyguardManager()?.createConfirmDeviceCredentialIntent(info.title, info.description)
            if (intent == null) {
                // No secure lock screen: nothing to confirm with.
                onResult(BiometricChallenge.Result.Error(
                    BiometricChallenge.Result.Error.ErrorType.NO_DEVICE_CREDENTIAL))
                return@launch
            }
            // A finishing activity is replaced by one from activityProvider; that call may
            // suspend, which this coroutine allows.
            val host = if (activity.isFinishing) activityProvider() else activity

            // Results dispatched while the listener is being added (a replayed old event) are not
            // this challenge's.
            var armed = false
            // lateinit lets the lambda refer to itself, both for take() and for removing itself.
            lateinit var listener: (ActivityResult) -> Unit
            // A result with another request code is ignored and leaves the challenge waiting;
            // take() fails once cancel or a newer challenge has replaced current.
            listener = { result: ActivityResult ->
                if (armed && result.requestCode == REQUEST_CODE_CONFIRM_CREDENTIAL && take(listener)) {
                    // Removed after the dispatch that is running now.
                    mainHandler.post { activityResultEvent.removeListener(listener) }
                    onResult(
                        if (result.resultCode == Activity.RESULT_OK) BiometricChallenge.Result.Success
                        else BiometricChallenge.Result.Error(
                            BiometricChallenge.Result.Error.ErrorType.USER_CANCELED))
                }
            }
            val previous = synchronized(this@BiometricChallengeLegacy) { current.also { current = listener } }
            previous?.let { activityResultEvent.removeListener(it) }
            activityResultEvent.addListener(listener)
            armed = true
            try {
                host.startActivityForResult(intent, REQUEST_CODE_CONFIRM_CREDENTIAL)
            } catch (e: Exception) {
                Log.e("BiometricChallengeLegacy", "cannot start the confirm-credential screen", e)
                // If take() fails, cancel or a newer challenge has already taken current, so no
                // error is reported.
                if (take(listener)) {
                    activityResultEvent.removeListener(listener)
                    onResult(BiometricChallenge.Result.Error(
                        BiometricChallenge.Result.Error.ErrorType.HW_UNAVAILABLE))
                }
            }
        }
    }

    /**
     * The confirm-credential screen cannot be closed from here; its result is simply ignored.
     */
    override fun cancel() {
        val listener = synchronized(this) { current.also { current = null } } ?: return
        // Posted to the main thread, where challenge adds and removes listeners.
        mainHandler.post { activityResultEvent.removeListener(listener) }
    }

    /**
     * Compare-and-clear under the same lock as the swaps in challenge and cancel, so at most one
     * path claims a given listener.
     */
    @Synchronized
    private fun take(listener: (ActivityResult) -> Unit): Boolean {
        if (current !== listener) return false
        current = null
        return true
    }

    private fun keyguardManager(): KeyguardManager? =
        ContextCompat.getSystemService(context, KeyguardManager::class.java)

    companion object {
        const val REQUEST_CODE_CONFIRM_CREDENTIAL = 7023
    }
}
