/*
 * Contract shared by the prompt-based and confirm-credential implementations: a caller checks
 * isAvailable, calls challenge, and gets one Result unless it cancels first. Result is either the
 * single Success object or an Error carrying an ErrorType.
 */
package app.biometric

import androidx.appcompat.app.AppCompatActivity

/**
 * One biometric check of the user, reported once through the callback given to [challenge].
 *
 * Only a real authentication event gives [Result.Success]; implementations never touch the app
 * lock themselves.
 */
interface BiometricChallenge {

    /**
     * True when a prompt with this info can be shown on this device now.
     */
    fun isAvailable(info: BiometricPromptInfo): Boolean

    /**
     * Shows the prompt over [activity]; [onResult] gets exactly one terminal result, on the main
     * thread, unless [cancel] is called first.
     */
    fun challenge(
        info: BiometricPromptInfo,
        activity: AppCompatActivity,
        onResult: (Result) -> Unit,
    )

    /**
     * Drops the pending callback, then closes any prompt. Safe after completion and from any
     * thread.
     */
    fun cancel()

    /**
     * Sealed, so a when over Success and Error needs no else branch.
     */
    sealed class Result {

        object Success : Result()

        class Error(val errorType: ErrorType) : Result() {

            /**
             * The platform prompt's error codes (androidx.biometric.BiometricPrompt.ERROR_*);
             * ERROR_CANCELED is SYSTEM_CANCELED, ERROR_LOCKOUT and ERROR_LOCKOUT_PERMANENT are
             * LOCKOUT.
             */
            enum class ErrorType {
                HW_UNAVAILABLE,
                UNABLE_TO_PROCESS,
                TIMEOUT,
                NO_SPACE,
                SYSTEM_CANCELED,
                LOCKOUT,
                VENDOR,
                USER_CANCELED,
                NO_BIOMETRICS,
                HW_NOT_PRESENT,
                NEGATIVE_BUTTON,
                NO_DEVICE_CREDENTIAL,
                SECURITY_UPDATE_REQUIRED,
                UNKNOWN,
            }

            /**
             * Error is not a data class, so it compares by identity; this override only makes logs
             * read like "Error(LOCKOUT)", and callers must compare errorType.
             */
            override fun toString() = "Error($errorType)"
        }
    }
}
