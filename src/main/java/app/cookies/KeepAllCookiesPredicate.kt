package app.cookies

import app.net.d0
import app.net.r

/**
 * Ignores both arguments and answers true for every pair it is given.
 */
object KeepAllCookiesPredicate : Function2<d0, r, Boolean> {
    override fun invoke(
        p1: d0,
        p2: r,
    ): Boolean = true
}
