/*
 * Tests CookieManagerCookieJarAdapter under Robolectric by feeding it Set-Cookie headers as a
 * server would. It then checks three views of the result: the cookies loaded for an OkHttp
 * request, the web view's CookieManager, and the items stored in preferences. The clear operations
 * finish through callbacks, so awaitCompletion runs the main looper until they report done. Cookie
 * state carries over between steps within a test.
 */
package app.cookies

import android.os.Looper
import android.webkit.CookieManager
import app.config.AppPrefs
import okhttp3.Cookie
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrl
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.net.URI
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import kotlin.coroutines.Continuation
import kotlin.coroutines.EmptyCoroutineContext

@RunWith(RobolectricTestRunner::class)
class CookieManagerCookieJarAdapterTest {
    private val jar = CookieManagerCookieJarAdapter
    private val site = "https://m.example.edu/app/page".toHttpUrl()
    private val other = "https://other.example.org/".toHttpUrl()
    private val webView: CookieManager get() = CookieManager.getInstance()

    private fun serverSets(url: HttpUrl, vararg setCookie: String) =
        jar.saveFromResponse(url, setCookie.map { Cookie.parse(url, it)!! })

    /**
     * Reduces the loaded cookies to name-value pairs, so attributes such as path or expiry are not
     * compared. associate keeps the last value for a repeated name.
     */
    private fun sentTo(url: HttpUrl) = jar.loadForRequest(url).associate { it.name to it.value }

    /** A repository read afresh from the stored preferences, as at the next start of the app. */
    private fun storedItems() = CookieItemRepository { AppPrefs.getGlobalPrefs() }.cookieItemData.items

    /** Starts [action] and runs the main looper until it calls back. */
    private fun awaitCompletion(action: (() -> Unit) -> Unit) {
        val done = CountDownLatch(1)
        action { done.countDown() }
        // Up to 500 rounds of idling the main looper and waiting 10 ms each, at least 5 s in all,
        // before the test fails.
        repeat(500) {
            shadowOf(Looper.getMainLooper()).idle()
            if (done.await(10, TimeUnit.MILLISECONDS)) return
        }
        fail("never completed")
    }

    @Test
    fun cookieSetByServerReachesNextRequestAndWebView() {
        serverSets(site, "sid=abc; Path=/")
        assertEquals(mapOf("sid" to "abc"), sentTo("https://m.example.edu/other".toHttpUrl()))
        // A cookie set for one host is not sent to a different host.
        assertTrue(sentTo(other).isEmpty())
        assertEquals("sid=abc", webView.getCookie("https://m.example.edu/"))
        // java.net callers read the same web view store.
        assertEquals(listOf("sid=abc"), WebViewCookieManager(webView).get(URI("https://m.example.edu/x"), emptyMap())["Cookie"])
    }

    @Test
    fun persistentCookieIsStoredForTheNextStart() {
        serverSets(site, "theme=dark; Path=/; Max-Age=86400")
        // The stored item keeps the whole Set-Cookie header, so parsing it again shows that
        // Max-Age survived and the cookie is persistent.
        val restored = Cookie.parse(site, storedItems().single { it.name == "theme" }.setCookieHeader)!!
        assertEquals("dark", restored.value)
        assertTrue(restored.persistent)
    }

    @Test
    fun clearAllRemovesCookiesFromWebViewAndStore() {
        serverSets(site, "sid=abc; Path=/", "theme=dark; Path=/; Max-Age=86400")
        awaitCompletion { done -> jar.clearAll { done() } }
        assertTrue(sentTo(site).isEmpty())
        assertFalse(webView.hasCookies())
        assertTrue(storedItems().isEmpty())
    }

    @Test
    fun clearSessionRemovesOnlySessionCookies() {
        // sid has no Max-Age or Expires, which makes it a session cookie. keep below has an
        // Expires date, so clearSession must leave it.
        serverSets(site, "sid=abc; Path=/")
        // A persistent cookie set by a page in the web view.
        webView.setCookie("https://m.example.edu/", "keep=1; Expires=Wed, 01 Jan 2042 00:00:00 GMT")
        awaitCompletion { done -> jar.clearSession { done() } }
        assertEquals(mapOf("keep" to "1"), sentTo(site))
    }

    @Test
    fun clearCookiesForUrlKeepsOnlyThatSitesCookies() {
        serverSets(site, "sid=abc; Path=/", "theme=dark; Path=/; Max-Age=86400")
        serverSets(other, "tracker=1; Path=/")
        // Setting sid again replaces the earlier value, so only sid=new is expected after the
        // clear.
        serverSets(site, "sid=new; Path=/")
        // a cookie the site sets for its parent domain is that site's too
        serverSets(site, "sso=1; Domain=example.edu; Path=/")
        // ClearCookiesForUrl reports through a Continuation. Building one from
        // EmptyCoroutineContext and a resume lambda lets the test call it without a coroutine.
        awaitCompletion { done -> ClearCookiesForUrl(site, Continuation(EmptyCoroutineContext) { done() }).invoke() }
        // All of site's cookies survive, including the parent-domain one, while other's cookie is
        // gone from both the requests and the store.
        assertEquals(mapOf("sid" to "new", "theme" to "dark", "sso" to "1"), sentTo(site))
        assertTrue(sentTo(other).isEmpty())
        assertTrue(storedItems().none { it.name == "tracker" })
    }
}
