/*
 * Runs under Robolectric because links are built from Intents and expose android.net.Uri values.
 * setUp registers an app URL and a base URL as providers, then each test builds links with create
 * and checks the resolved URI, the link type, query parameter reads and writes, and how an Intent
 * becomes a link. Relative links resolve against the app URL. Links with the kgo scheme and the
 * _current marker resolve against the base URL's path, so the two strings below set most expected
 * values.
 */
package app.links

import android.content.Intent
import android.net.Uri
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class KgoUrlCreatorTest {
    /**
     * Both URLs share a host but differ in path, so an expected URL shows which provider was used:
     * /app/ for relative links, /site for kgo and _current links.
     */
    private val appUrl = "https://m.example.edu/app/"
    private val baseUrl = "https://m.example.edu/site"

    /**
     * Registered again before every test, so no test depends on providers left behind by another.
     */
    @Before
    fun setUp() {
        // As the application class does: the app URL and the site's base URL as providers.
        KgoUrlCreator.init({ appUrl }, { baseUrl })
    }

    /**
     * Throws when create returns null, so every input passed here must be one that create accepts.
     */
    private fun link(url: String) = KgoUrlCreator.create(url)!!

    @Test
    fun relativeLinksResolveAgainstAppUrlAndKgoLinksAgainstBaseUrl() {
        val relative = link("news/list?id=3")
        // clearQuery drops the query so only scheme, host and path are compared, and the id is
        // checked on its own through getParam.
        assertEquals("https://m.example.edu/app/news/list", relative.uri!!.buildUpon().clearQuery().build().toString())
        assertEquals("3", relative.getParam("id"))

        // The kgo host (web, api) becomes the type and is not kept in the path; the rest of the
        // path is appended to the base URL. flag has no value yet still counts for hasParam.
        val web = link("kgo://web/news/list?id=3&flag")
        assertEquals("https://m.example.edu/site/news/list", web.uri!!.buildUpon().clearQuery().build().toString())
        assertEquals("web", web.type)
        assertEquals("3", web.getParam("id"))
        assertTrue(web.hasParam("flag"))

        val api = link("kgo://api/user/info")
        assertEquals("https://m.example.edu/site/user/info", api.uri!!.buildUpon().clearQuery().build().toString())
        assertEquals("api", api.type)
    }

    @Test
    fun typeComesFromSchemeHostPathOrParameter() {
        assertEquals("email", link("mailto:someone@example.edu").type)
        assertTrue(link("mailto:someone@example.edu").isContact)
        assertEquals("phone", link("tel:5551234").type)
        assertEquals("sms", link("sms:5551234").type)
        assertEquals("webcal", link("webcal://m.example.edu/events.ics").type)
        assertEquals("web", link("https://m.example.edu/site/news").type)
        // Same https scheme, but a host outside the site gives external; a _kgourl_type parameter
        // on such a link overrides that type.
        assertEquals("external", link("https://other.example.org/page").type)
        assertEquals("module", link("https://other.example.org/page?_kgourl_type=module").type)

        // The kgo host wins over a _kgourl_type parameter, and getParam reads the resolved type.
        val kgo = link("kgo://web/news?_kgourl_type=module")
        assertEquals("web", kgo.type)
        // For _kgourl_type, getParam returns the resolved type rather than the raw query value
        // module.
        assertEquals("web", kgo.getParam("_kgourl_type"))

        // "_current" on the app's host stands for the site's base path.
        val current = link("https://m.example.edu/_current/news")
        assertEquals("web", current.type)
        // _current is replaced by the base URL's path, /site, with or without more path after it.
        assertEquals("/site/news", current.uri!!.path)
        assertEquals("/site", link("https://m.example.edu/_current").uri!!.path)
    }

    @Test
    fun queryDetectionCountsValuelessKeysAndGetParamReadsLastValue() {
        val link = link("https://other.example.org/p?flag&a=1&a=2")
        assertTrue(link.hasParam("flag"))
        assertTrue(link.hasParam("a"))
        assertFalse(link.hasParam("b"))
        // A key with no value is present for hasParam, but getParam gives null for it; for a
        // repeated key the last value wins, so a=1&a=2 gives 2.
        assertNull(link.getParam("flag"))
        assertEquals("2", link.getParam("a"))
        // isType compares the link type, not the query keys.
        assertFalse(link.isType("a"))
        assertTrue(link.isType("external"))

        // with a valueless key in front, an escaped '&' stays inside its value in the rebuilt link
        assertEquals("x&y", link("https://other.example.org/p?flag&a=x%26y").uri!!.getQueryParameter("a"))
    }

    @Test
    fun queryValuesAreUnescapedAsUtf8WithPlusAsSpace() {
        // The plus signs in q decode to spaces as in form encoding, and %25 in r becomes a single
        // percent sign.
        val link = link("https://other.example.org/p?q=caf%C3%A9+au+lait&r=100%25&s=50%ZZ")
        assertEquals("café au lait", link.getParam("q"))
        assertEquals("100%", link.getParam("r"))
        // An invalid escape is kept as written.
        assertEquals("50%ZZ", link.getParam("s"))
    }

    @Test
    fun setParamAppendsAndLeavesAnUnparsableLinkUsable() {
        val link = link("https://other.example.org/p?a=1")
        // Because getParam reads the last value, the 2 that setParam adds is what comes back for
        // a.
        link.setParam("a", "2")
        link.setParams(mapOf("b" to listOf("3")))
        assertEquals("2", link.getParam("a"))
        assertEquals("3", link.getParam("b"))

        // A link that never parsed stays empty; it used to delegate to itself and recurse endlessly.
        val broken = MutableUrl(" ", { appUrl }, { baseUrl })
        broken.setParam("a", "1")
        broken.setParams(mapOf("b" to listOf("2")))
        assertNull(broken.uri)
        assertFalse(broken.hasParam("a"))
    }

    @Test
    fun fromIntentNeedsActionAndDataAndDefaultsNavigationParent() {
        // Both an action and data are required: data without an action, or an action without data,
        // yields null.
        assertNull(KgoUrlCreator.fromIntent(Intent().setData(Uri.parse("https://other.example.org/p"))))
        assertNull(KgoUrlCreator.fromIntent(Intent(Intent.ACTION_VIEW)))

        // label carries the navigation parent: a missing value and current both map to internal,
        // and any other value passes through as written.
        fun parentOf(url: String) = KgoUrlCreator.fromIntent(Intent(Intent.ACTION_VIEW, Uri.parse(url)))!!.label
        assertEquals("internal", parentOf("https://other.example.org/p"))
        assertEquals("internal", parentOf("https://other.example.org/p?_kgourl_navigationparent=current"))
        assertEquals("news", parentOf("https://other.example.org/p?_kgourl_navigationparent=news"))
    }
}
