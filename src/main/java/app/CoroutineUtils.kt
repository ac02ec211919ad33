/*
 * Stateless helpers for biometric results, prompts, logout replies, web view scrolling and
 * main-thread idling; each call reads its arguments or AppPrefs afresh. The two result tests nest,
 * because isFailure is isRetryable widened by system cancels, timeouts and lockouts. For example,
 * Error(LOCKOUT) is a failure but not retryable, and Error(HW_NOT_PRESENT) or Error(UNKNOWN) is
 * neither. Success makes the safe cast yield null, which is in neither set.
 */
package app

import android.content.Context
import android.os.Looper
import app.biometric.BiometricChallenge
import app.biometric.BiometricPromptInfo
import app.config.AppPrefs
import app.login.LoginResult
import edu.mbl.m.R
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine

/**
 * Helpers shared by the biometric challenges, the app lock and the sign-out code.
 */
object CoroutineUtils {

    /**
     * True for a result after which the user may simply try again: the user dismissed the lock
     * prompt (cancel or its negative button). Never true for a success.
     */
    @JvmStatic
    fun isRetryable(result: BiometricChallenge.Result): Boolean =
        (result as? BiometricChallenge.Result.Error)?.errorType in setOf(
            BiometricChallenge.Result.Error.ErrorType.USER_CANCELED,
            BiometricChallenge.Result.Error.ErrorType.NEGATIVE_BUTTON,
        )

    /**
     * True for a result that ends the login challenge without signing in and deserves the
     * retry/sign-out choice: a user dismissal, a system cancel, a timeout or a lockout. Device
     * problems (no hardware, nothing enrolled, …) are not, and neither is a success.
     */
    @JvmStatic
    fun isFailure(result: BiometricChallenge.Result): Boolean =
        isRetryable(result) || (result as? BiometricChallenge.Result.Error)?.errorType in setOf(
            BiometricChallenge.Result.Error.ErrorType.SYSTEM_CANCELED,
            BiometricChallenge.Result.Error.ErrorType.TIMEOUT,
            BiometricChallenge.Result.Error.ErrorType.LOCKOUT,
        )

    /**
     * Prompt of the biometric login challenge (and of the opt-in check): the app's name in the
     * title and a plain cancel button; no device-credential fallback.
     */
    @JvmStatic
    fun buildPromptInfo(context: Context): BiometricPromptInfo = BiometricPromptInfo(
        title = context.getString(
            R.string.biometric_challenge_authentication_title_format, AppPrefs.getAppName()),
        negativeButtonText = context.getString(android.R.string.cancel),
    )

    /**
     * The URL to open after a logout: the url of the login result in the logout reply, or null.
     */
    @JvmStatic
    fun extractLogoutUrl(body: String): String? = LoginResult(body).url?.takeIf { it.isNotEmpty() }

    /**
     * Binding of the page web views (ui.binding): the view's vertical scroll offset goes to the
     * view model's scrollY through app.scroll.ScrollListener. Without a view model nothing is bound.
     */
    @JvmStatic
    fun bindWebView(webView: android.webkit.WebView, viewModel: app.browser.DialogViewModel?) {
        if (viewModel != null) {
            // The listener is registered on the view tree observer, so it hears scroll changes of
            // any view in the web view's tree, not only of this view.
            webView.viewTreeObserver.addOnScrollChangedListener(app.scroll.ScrollListener(viewModel, webView))
        }
    }

    /**
     * Suspends until the main thread's message queue has no pending work.
     */
    suspend fun waitIdle() = withContext(Dispatchers.Main) {
        // Running on Main makes Looper.myQueue() the main thread's queue; on a thread without a
        // looper that call would fail.
        suspendCoroutine<Unit> { continuation ->
            Looper.myQueue().addIdleHandler {
                continuation.resume(Unit)
                // Returning false removes the idle handler after its first run, so the
                // continuation is resumed once; a second resume would throw.
                false
            }
        }
    }
}
