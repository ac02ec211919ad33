/*
 * Holds the adapter object's monitor while it calls clearAllCookiesExcept with a one-URL set, a
 * predicate that accepts every cookie, and a callback that resumes the continuation.
 */
package app.cookies

import okhttp3.HttpUrl
import kotlin.coroutines.Continuation

class ClearCookiesForUrl(
    val url: HttpUrl,
    val continuation: Continuation<Unit>,
) : Function0<Unit> {
    override fun invoke() {
        synchronized(CookieManagerCookieJarAdapter) {
            val urls = HashSet<HttpUrl>(1)
            urls.add(url)
            CookieManagerCookieJarAdapter.clearAllCookiesExcept(
                urls,
                KeepAllCookiesPredicate,
                ResumeWithUnit(continuation),
            )
        }
    }
}
