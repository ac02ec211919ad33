/*
 * Checks biometric capability through a lazily created BiometricManager on the application
 * context. It falls back to lock-screen security only when the prompt allows the device
 * credential.
 */
package app.biometric

import android.app.KeyguardManager
import android.content.Context
import android.os.Build
import androidx.biometric.BiometricManager
import androidx.core.content.ContextCompat

/**
 * Tells whether the device can run a biometric prompt.
 */
class BiometricHelper(context: Context) {

    @JvmField
    val context: Context = context.applicationContext ?: context

    @JvmField
    val biometricManager: Lazy<BiometricManager> = lazy { BiometricManager.from(this.context) }

    /**
     * True when an enrolled biometric can be used, or, when the prompt allows it, when the device
     * has a secure lock screen to fall back to.
     */
    fun isAvailable(info: BiometricPromptInfo): Boolean {
        // Any status but BIOMETRIC_SUCCESS, such as none enrolled or no hardware, falls through to
        // the credential check.
        if (biometricManager.value.canAuthenticate(BiometricManager.Authenticators.BIOMETRIC_WEAK)
            == BiometricManager.BIOMETRIC_SUCCESS
        ) {
            return true
        }
        return info.allowDeviceCredential && isDeviceSecure()
    }

    /**
     * A missing KeyguardManager counts as not secure.
     */
    fun isDeviceSecure(): Boolean {
        val keyguardManager = ContextCompat.getSystemService(context, KeyguardManager::class.java)
            ?: return false
        // isDeviceSecure exists only from API 23; older devices report whether the keyguard is
        // secure.
        return if (Build.VERSION.SDK_INT >= 23) keyguardManager.isDeviceSecure
        else keyguardManager.isKeyguardSecure
    }
}
