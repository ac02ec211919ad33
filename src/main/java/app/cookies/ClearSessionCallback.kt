/*
 * Resumes the waiting coroutine once WebView session cookies are removed, after a flush; the
 * persisted repository is left untouched.
 */
package app.cookies

import android.webkit.ValueCallback
import kotlin.coroutines.Continuation
import kotlin.coroutines.resume

class ClearSessionCallback(
    private val continuation: Continuation<Unit>
) : ValueCallback<Boolean> {
    override fun onReceiveValue(value: Boolean?) {
        CookieManagerCookieJarAdapter.webViewCookieManager().flush()
        continuation.resume(Unit)
    }
}
