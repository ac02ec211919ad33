/*
 * Runs each challenge as a Session that is both the prompt's callback and the holder of its
 * BiometricPrompt. The current field, guarded by this object's lock, decides which session may
 * still report. challenge swaps the new session in at once on the caller's thread; then, on the
 * main thread, it cancels the previous prompt and starts a new one unless the session was already
 * replaced. deliver and cancel each clear current, so whichever comes first wins and later
 * callbacks of that session are dropped.
 */
package app.biometric

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Log
import androidx.appcompat.app.AppCompatActivity
import androidx.biometric.BiometricManager
import androidx.biometric.BiometricPrompt
import androidx.core.content.ContextCompat
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * [BiometricChallenge] on androidx.biometric's prompt (API 23 and up).
 *
 * Success comes only from the prompt's onAuthenticationSucceeded. A single unrecognised attempt
 * (onAuthenticationFailed) is not terminal: the prompt stays open and nothing is reported.
 */
class BiometricAuthenticator(
    context: Context,
    private val coroutineScope: CoroutineScope,
) : BiometricChallenge {

    private val helper = BiometricHelper(context)

    private val mainHandler = Handler(Looper.getMainLooper())

    /**
     * The running challenge; taken (set to null) by its first terminal result or by [cancel], so at
     * most one result is delivered and a cancelled challenge reports nothing.
     */
    private var current: Session? = null

    override fun isAvailable(info: BiometricPromptInfo): Boolean = helper.isAvailable(info)

    override fun challenge(
        info: BiometricPromptInfo,
        activity: AppCompatActivity,
        onResult: (BiometricChallenge.Result) -> Unit,
    ) {
        val session = Session(onResult)
        // Swapping before the coroutine runs means a cancel() right after challenge() already sees
        // this session, and the launch below then shows nothing.
        val previous = synchronized(this) { current.also { current = session } }
        coroutineScope.launch(Dispatchers.Main) {
            // Any error the old prompt reports after this is dropped by deliver, because current
            // no longer points to its session.
            previous?.prompt?.cancelAuthentication()
            // Cancelled before it could start: show nothing.
            if (synchronized(this@BiometricAuthenticator) { current !== session }) return@launch
            // The main executor runs every Session callback on the main thread, which is where the
            // interface promises results.
            val prompt = BiometricPrompt(activity, ContextCompat.getMainExecutor(activity), session)
            // The prompt is stored before authenticate and on the main thread, so a cancel that
            // reads prompt on that thread finds it; if cancel ran first, the check above returned
            // and prompt stays null.
            session.prompt = prompt
            prompt.authenticate(buildPromptInfo(info))
        }
    }

    override fun cancel() {
        val session = synchronized(this) { current.also { current = null } } ?: return
        // Read on the main thread, after a challenge being started there has stored its prompt.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            session.prompt?.cancelAuthentication()
        } else {
            mainHandler.post { session.prompt?.cancelAuthentication() }
        }
    }

    private fun buildPromptInfo(info: BiometricPromptInfo): BiometricPrompt.PromptInfo {
        val builder = BiometricPrompt.PromptInfo.Builder()
            .setTitle(info.title)
            .setDescription(info.description)
        // PromptInfo.Builder.build() rejects a negative button combined with DEVICE_CREDENTIAL and
        // requires non-empty negative text without it, so the text is set only in the second
        // branch.
        if (info.allowDeviceCredential) {
            builder.setAllowedAuthenticators(
                BiometricManager.Authenticators.BIOMETRIC_WEAK
                        or BiometricManager.Authenticators.DEVICE_CREDENTIAL)
        } else {
            builder.setAllowedAuthenticators(BiometricManager.Authenticators.BIOMETRIC_WEAK)
            builder.setNegativeButtonText(info.negativeButtonText)
        }
        return builder.build()
    }

    /**
     * Hands the result to the session's callback if that session is still the running one.
     */
    private fun deliver(session: Session, result: BiometricChallenge.Result) {
        // The check and clear happen under the lock, but the callback runs after the lock is
        // released; a second terminal callback for the same session finds current null and is
        // dropped.
        synchronized(this) {
            if (current !== session) return
            current = null
        }
        session.onResult(result)
    }

    private inner class Session(
        val onResult: (BiometricChallenge.Result) -> Unit,
    ) : BiometricPrompt.AuthenticationCallback() {
        var prompt: BiometricPrompt? = null

        override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult) {
            deliver(this, BiometricChallenge.Result.Success)
        }

        override fun onAuthenticationError(errorCode: Int, errString: CharSequence) {
            Log.w("BiometricAuthenticator", "authentication error $errorCode: $errString")
            deliver(this, BiometricChallenge.Result.Error(errorTypeOf(errorCode)))
        }
    }

    companion object {
        /**
         * Maps androidx.biometric's error codes; an unknown code is never a success.
         */
        @JvmStatic
        fun errorTypeOf(errorCode: Int): BiometricChallenge.Result.Error.ErrorType =
            when (errorCode) {
                // Any unlisted code maps to UNKNOWN, which CoroutineUtils.isFailure treats as
                // neither retryable nor a failure. Both lockout codes collapse into LOCKOUT.
                BiometricPrompt.ERROR_HW_UNAVAILABLE -> BiometricChallenge.Result.Error.ErrorType.HW_UNAVAILABLE
                BiometricPrompt.ERROR_UNABLE_TO_PROCESS -> BiometricChallenge.Result.Error.ErrorType.UNABLE_TO_PROCESS
                BiometricPrompt.ERROR_TIMEOUT -> BiometricChallenge.Result.Error.ErrorType.TIMEOUT
                BiometricPrompt.ERROR_NO_SPACE -> BiometricChallenge.Result.Error.ErrorType.NO_SPACE
                BiometricPrompt.ERROR_CANCELED -> BiometricChallenge.Result.Error.ErrorType.SYSTEM_CANCELED
                BiometricPrompt.ERROR_LOCKOUT,
                BiometricPrompt.ERROR_LOCKOUT_PERMANENT -> BiometricChallenge.Result.Error.ErrorType.LOCKOUT
                BiometricPrompt.ERROR_VENDOR -> BiometricChallenge.Result.Error.ErrorType.VENDOR
                BiometricPrompt.ERROR_USER_CANCELED -> BiometricChallenge.Result.Error.ErrorType.USER_CANCELED
                BiometricPrompt.ERROR_NO_BIOMETRICS -> BiometricChallenge.Result.Error.ErrorType.NO_BIOMETRICS
                BiometricPrompt.ERROR_HW_NOT_PRESENT -> BiometricChallenge.Result.Error.ErrorType.HW_NOT_PRESENT
                BiometricPrompt.ERROR_NEGATIVE_BUTTON -> BiometricChallenge.Result.Error.ErrorType.NEGATIVE_BUTTON
                BiometricPrompt.ERROR_NO_DEVICE_CREDENTIAL -> BiometricChallenge.Result.Error.ErrorType.NO_DEVICE_CREDENTIAL
                BiometricPrompt.ERROR_SECURITY_UPDATE_REQUIRED -> BiometricChallenge.Result.Error.ErrorType.SECURITY_UPDATE_REQUIRED
                else -> BiometricChallenge.Result.Error.ErrorType.UNKNOWN
            }
    }
}
