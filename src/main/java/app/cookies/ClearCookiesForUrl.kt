package app.cookies

import app.net.d0
import kotlin.coroutines.Continuation

class ClearCookiesForUrl(
    val url: d0,
    val continuation: Continuation<Unit>,
) : Function0<Unit> {
    override fun invoke() {
        // Locking the adapter object keeps this call from interleaving with other code that locks
        // it.
        synchronized(CookieManagerCookieJarAdapter) {
            // Capacity 1, since the set only ever holds this one url.
            val urls = HashSet<d0>(1)
            urls.add(url)
            CookieManagerCookieJarAdapter.clearAllCookiesExcept(
                urls,
                KeepAllCookiesPredicate,
                ResumeWithUnit(continuation),
            )
        }
    }
}
