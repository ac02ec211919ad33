package app.cookies

import android.webkit.CookieManager as AndroidCookieManager
import java.net.CookieManager
import java.net.CookieStore
import java.net.URI

/**
 * A [CookieManager] implementation adapter around Android's [AndroidCookieManager], to be used as the
 * system default instance for use by underlying java code which uses the [java.net] package by default.
 */
internal class WebViewCookieManager(
    private val androidCookieManager: AndroidCookieManager
) : CookieManager() {

    override fun put(uri: URI?, responseHeaders: Map<String, List<String>>?) {
        // This adapter intentionally does nothing on put(); cookies from Set-Cookie headers in the
        // response are stored through CookieManagerCookieJarAdapter.
    }

    override fun get(uri: URI?, requestHeaders: Map<String, List<String>>?): Map<String, List<String>> {
        // A null URI yields no cookies rather than an error.
        val uriString = uri?.toString() ?: return emptyMap()

        val cookies = LinkedHashMap<String, List<String>>()
        val headerCookies = androidCookieManager.getCookie(uriString)
        if (headerCookies != null) {
            // WebView returns every matching cookie joined in one header value, so the list has a
            // single entry.
            cookies["Cookie"] = listOf(headerCookies)
        }
        return cookies
    }

    override fun getCookieStore(): CookieStore {
        // No cookie store backs this adapter; cookies live in the WebView store.
        throw UnsupportedOperationException()
    }
}
