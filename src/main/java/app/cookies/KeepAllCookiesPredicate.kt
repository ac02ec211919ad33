/*
 * Cookie predicate that returns true for every URL and cookie.
 */
package app.cookies

import okhttp3.Cookie
import okhttp3.HttpUrl

object KeepAllCookiesPredicate : Function2<HttpUrl, Cookie, Boolean> {
    override fun invoke(
        p1: HttpUrl,
        p2: Cookie,
    ): Boolean = true
}
