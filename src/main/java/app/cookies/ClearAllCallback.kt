/*
 * Resumes a suspended cookie-clearing coroutine once WebView reports all cookies removed. Before
 * that, it flushes the WebView store and empties and saves the persisted repository copy, under
 * the repository lock.
 */
package app.cookies

import android.webkit.ValueCallback
import kotlin.coroutines.Continuation
import kotlin.coroutines.resume

class ClearAllCallback(
    private val continuation: Continuation<Unit>
) : ValueCallback<Boolean> {
    override fun onReceiveValue(value: Boolean?) {
        CookieManagerCookieJarAdapter.webViewCookieManager().flush()
        synchronized(CookieManagerCookieJarAdapter.repository) {
            CookieManagerCookieJarAdapter.repository.run {
                cookieItemData.items.clear()
                save()
            }
        }
        continuation.resume(Unit)
    }
}
