package app.biometric

/**
 * Text and options of one biometric prompt.
 *
 * A prompt with a negative button cannot also fall back to the device credential (the platform
 * rejects the combination), so [negativeButtonText] is used only while [allowDeviceCredential] is
 * false. [useSplashForeground] marks a prompt shown over the obscuring splash of the app lock.
 */
data class BiometricPromptInfo(
    @JvmField val title: String,
    @JvmField val description: String? = null,
    @JvmField val negativeButtonText: String,
    @JvmField val useSplashForeground: Boolean = false,
    @JvmField val allowDeviceCredential: Boolean = false,
)
