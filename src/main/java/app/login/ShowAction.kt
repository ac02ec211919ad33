/*
 * Adapts one call to the challenge's show into a suspend function value over a CoroutineScope. The
 * scope passed in is not used.
 */
package app.login

import kotlinx.coroutines.CoroutineScope

/**
 * Coroutine body that starts the biometric login challenge for [authority]; [onFailure] runs when
 * no biometric prompt can be shown.
 */
internal class ShowAction(
    private val challenge: BiometricAuthenticationChallengeUi,
    private val authority: String,
    private val onFailure: () -> Unit,
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        challenge.show(authority, onFailure)
    }
}
