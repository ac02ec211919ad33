/*
 * Resumes a suspended coroutine with the splash fragment after storing a weak reference to it in
 * ui.obscureScreen. Because it resumes a Continuation, it must be invoked only once.
 */
package app.lock

import app.browser.SplashDialogFragment
import java.lang.ref.WeakReference
import kotlin.coroutines.Continuation
import kotlin.coroutines.resume

class WeakLockResultCallback(
    private val ui: AppLockUi,
    private val continuation: Continuation<SplashDialogFragment>
) : (SplashDialogFragment) -> Unit {
    override fun invoke(it: SplashDialogFragment) {
        ui.obscureScreen = WeakReference(it)
        continuation.resume(it)
    }
}
