/*
 * Bridges OkHttp's cookie jar to the WebView CookieManager so that HTTP requests and WebViews
 * share cookies. Each stored cookie is also copied, with its full header, into the repository.
 * Loading this object installs a java.net default CookieHandler that reads the same WebView store.
 * Clearing runs on a Handler and suspends until a callback resumes it. clearAllCookiesExcept reads
 * the cookies to keep before it clears, then writes them back.
 */
package app.cookies

import android.os.Handler
import android.os.Looper
import android.webkit.CookieManager as AndroidCookieManager
import app.config.AppPrefs
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import okhttp3.Cookie
import okhttp3.CookieJar
import okhttp3.HttpUrl
import java.net.CookieHandler
import kotlin.coroutines.suspendCoroutine

object CookieManagerCookieJarAdapter : CookieJar {
    @JvmField
    val repository = CookieItemRepository(
        getSharedPreferences = { AppPrefs.getGlobalPrefs() }
    )

    init {
        // Runs once, when this object is first used, so the java.net default is in place before
        // any request made through this jar.
        CookieHandler.setDefault(WebViewCookieManager(webViewCookieManager()))
    }

    @Synchronized
    override fun loadForRequest(url: HttpUrl): List<Cookie> {
        // WebView gives a single "a=1; b=2" string per URL, or null, which yields an empty list;
        // each piece is parsed as a bare name=value cookie for url, so domain, path and expiry are
        // not recovered here.
        return webViewCookieManager()
            .getCookie(url.toString())
            ?.split(";")
            ?.mapNotNull { Cookie.parse(url, it) }
            .orEmpty()
    }

    @Synchronized
    override fun saveFromResponse(url: HttpUrl, cookies: List<Cookie>) {
        storeCookies(url, cookies)
        // Flush asks WebView to write its cookies to storage now.
        webViewCookieManager().flush()
    }

    private suspend fun clearAllCookies() {
        // The caller stays suspended until ClearAllCallback resumes it from the WebView callback.
        return suspendCoroutine { continuation ->
            runOnMainThread {
                webViewCookieManager()
                    .removeAllCookies(ClearAllCallback(continuation))
            }
        }
    }

    /**
     * onComplete runs on the coroutine's thread after clearing, not on the main thread.
     */
    fun clearAll(onComplete: (() -> Unit)?) {
        GlobalScope.launch {
            clearAllCookies()
            onComplete?.invoke()
        }
    }

    private suspend fun clearSessionCookies() {
        return suspendCoroutine { continuation ->
            runOnMainThread {
                webViewCookieManager()
                    .removeSessionCookies(ClearSessionCallback(continuation))
            }
        }
    }

    @Suppress("unused")
    fun clearSession(onComplete: (() -> Unit)? = null) {
        GlobalScope.launch {
            clearSessionCookies()
            onComplete?.invoke()
        }
    }

    @Synchronized
    fun clearAllCookiesExcept(
        urlsToCheck: Collection<HttpUrl>,
        predicateCookiesToKeep: (HttpUrl, Cookie) -> Boolean,
        onComplete: (() -> Unit)? = null
    ) {
        // Reduce to cookies which match the predicate:
        val dataToKeep = urlsToCheck.cookiesByUrl()
            .map { (url, cookies) ->
                Pair(
                    url,
                    // Reduce to cookies which match the predicate
                    cookies.filter { cookie -> predicateCookiesToKeep(url, cookie) }
                )
            }

        // Clear all cookies
        GlobalScope.launch {

            // Clearing also empties the repository, which is why the headers to keep were read
            // from it before this launch.
            clearAllCookies()

            // Re-set cookies to keep
            dataToKeep.forEach { (url, cookiesToKeepByUrl) ->
                storeCookies(url, cookiesToKeepByUrl)
            }
            webViewCookieManager()
                .flush()
            onComplete?.invoke()
        }
    }

    fun webViewCookieManager(): AndroidCookieManager {
        return AndroidCookieManager.getInstance()
    }

    private fun Collection<HttpUrl>.cookiesByUrl(): Map<HttpUrl, List<Cookie>> {
        return associateWith { loadForRequest(it) }
            .mapValues { (url, cookies) ->
                cookies.mapNotNull { cookie ->
                    synchronized(repository) {
                        synchronized(repository.cookieItemData.items) {
                            repository.cookieItemData.findCookie(
                                repository.cookieItemData.items,
                                url,
                                cookie.name
                            )
                        }
                    }
                        ?.let { cookieItem -> Cookie.parse(url, cookieItem.setCookieHeader) }
                }
            }
    }

    private fun runOnMainThread(action: () -> Unit) {
        // Posts to the calling thread's Looper when it has one, else to the main Looper. A
        // GlobalScope worker thread has no Looper, so its work lands on main.
        Handler(
            Looper.myLooper()
                ?: Looper.getMainLooper()
        ).post(action)
    }

    @Synchronized
    private fun storeCookies(url: HttpUrl, cookies: List<Cookie>) {
        cookies.forEach {
            // Cookie.toString gives Set-Cookie form with domain, path and expiry. The same text is
            // handed to WebView and saved in the repository, keyed by domain plus path, so a later
            // lookup can restore the attributes.
            webViewCookieManager()
                .setCookie(url.toString(), it.toString())

            repository.add(
                CookieItem(
                    domainAndPath = "${it.domain}${it.path}",
                    name = it.name,
                    setCookieHeader = it.toString()
                )
            )
        }
    }

}
