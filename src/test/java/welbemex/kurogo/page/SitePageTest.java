/*
 * Runs one activity through a site page's life: opening news from home, a refresh of contact,
 * several kinds of back, a page opened in place of the one on top, and a redirect that cannot
 * connect. The helpers at the end are reused by the other tests of this package. load and html
 * read the last loadDataWithBaseURL recorded by Robolectric's WebView shadow, and pageFinished
 * replays the page-finished and script-result events, which Robolectric never fires itself. Each
 * step waits for its text before calling pageFinished, because the helper takes its URL from the
 * load already made.
 */
package welbemex.kurogo.page;

import android.webkit.ValueCallback;
import android.webkit.WebView;

import com.fasterxml.jackson.databind.node.ObjectNode;

import java.net.ServerSocket;

import okhttp3.MediaType;
import okhttp3.Protocol;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWebView;

import app.browser.ReloadableFragment;
import app.fragment.ModuleNavigator;
import app.fragment.PageLoader;
import app.links.KgoUrlCreator;
import welbemex.kurogo.AppRun;
import welbemex.kurogo.activity.ModuleActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Jobs 6 and 7 from the app's start: a site page opened through ModuleNavigator shows the server's HTML (utf-8) with
 * the title and module of its X-Kurogo-Page headers; pull-to-refresh refetches it with the Referer of the page it
 * was opened from; back returns to the page below and, for a page whose navigation parent is the site, goes home.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = AppRun.class)
public class SitePageTest {
    @Test
    public void openRefreshAndGoBack() throws Exception {
        ModuleActivity activity = AppRun.launch().get();
        assertTrue(AppRun.until(() -> html(activity).contains("Welcome")));
        pageFinished(activity);
        String home = AppRun.server.url() + "/home/";

        // open: HTML, encoding, headers, back stack
        ModuleNavigator.navigate(activity, KgoUrlCreator.create(AppRun.server.url() + "/news/"));
        assertTrue(AppRun.until(() -> html(activity).contains("Research vessel returns")));
        pageFinished(activity);
        // The fragment is read after pageFinished, so it is the news one; the title and module
        // checked below are what it kept from that response.
        ReloadableFragment news = (ReloadableFragment) activity.getCurrentFragment();
        assertEquals("utf-8", load(activity).encoding);
        assertEquals("text/html", load(activity).mimeType);
        assertEquals("News", news.pageOptions.title);
        assertEquals("news", news.pageOptions.module);
        assertTrue(news.getTag().startsWith(AppRun.server.url() + "/news/"));
        // The Referer sent for news must be the home page's address, the page it was opened from;
        // home and news then make the two back-stack entries.
        assertTrue(AppRun.server.referers.get("/news/").startsWith(home));
        assertEquals(2, activity.getSupportFragmentManager().getBackStackEntryCount());
        // an image whose content type carries a parameter is shown as the image's own bytes
        Response image = new Response.Builder().request(new Request.Builder().url(AppRun.server.url() + "/img/a.png").build())
                .protocol(Protocol.HTTP_1_1).code(200).message("OK")
                .body(ResponseBody.create(new byte[]{(byte) 0xFF, (byte) 0xD8}, MediaType.get("image/png; name=a.png"))).build();
        // buildPageData is called directly on a built response: the bytes FF D8 in Base64 are /9g=
        // (six-bit groups 63, 61, 32, then padding), so the data URL holds the body's bytes as
        // given despite the name parameter.
        assertTrue(new PageLoader.PageData(PageLoader.buildPageData(image)).data.contains("base64,/9g="));

        // pull-to-refresh: the changed page reaches the screen, asked for with the page's Referer
        ModuleNavigator.navigate(activity, KgoUrlCreator.create(AppRun.server.url() + "/contact/"));
        assertTrue(AppRun.until(() -> html(activity).contains("Front desk")));
        pageFinished(activity);
        ReloadableFragment contact = (ReloadableFragment) activity.getCurrentFragment();
        AppRun.server.setPageHtml("/contact/", "<p>Front desk closed</p>");
        // Referers are cleared so that the entry read after the refresh comes from the refresh's
        // own request; latency is set back to 0 afterwards so later steps are not slowed.
        AppRun.server.referers.clear();
        AppRun.server.latencyMillis = 300;
        contact.onRefresh();
        assertTrue(AppRun.until(() -> html(activity).contains("Front desk closed")));
        AppRun.server.latencyMillis = 0;
        // The refresh's Referer is news, the page contact was opened from, not contact itself.
        assertTrue(AppRun.server.referers.get("/contact/").startsWith(AppRun.server.url() + "/news/"));

        // back: the page below shows again, at once
        activity.onBackPressed();
        assertTrue(AppRun.until(() -> html(activity).contains("Research vessel returns") && !activity.isLoadingNow()));
        assertEquals(2, activity.getSupportFragmentManager().getBackStackEntryCount());

        // the page moved on inside its web view: back first brings its start page back
        pageFinished(activity);
        ShadowWebView.LoadDataWithBaseURL shown = load(activity);
        WebView webView = activity.getCurrentFragment().webView;
        // Reporting a finish at ?page=2 tells the fragment its WebView moved off its start page;
        // back must then load the start page again in the same fragment, seen as a new load
        // record, while the back stack keeps its two entries.
        shadowOf(webView).getWebViewClient().onPageFinished(webView, AppRun.server.url() + "/news/?page=2");
        activity.onBackPressed();
        assertTrue(AppRun.until(() -> load(activity) != shown && html(activity).contains("Research vessel returns")
                && !activity.isLoadingNow()));
        assertEquals(2, activity.getSupportFragmentManager().getBackStackEntryCount());

        // a page whose navigation parent is the site: back goes home
        ModuleNavigator.navigate(activity, KgoUrlCreator.create(AppRun.server.url() + "/search/?_kgourl_navigationparent=site"));
        assertTrue(AppRun.until(() -> html(activity).contains("Results")));
        pageFinished(activity);
        // With navigation parent site, the fragment keeps the word site as its currentUrl; back
        // must then land on home without finishing the activity.
        assertEquals("site", ((ReloadableFragment) activity.getCurrentFragment()).currentUrl);
        activity.onBackPressed();
        assertTrue(AppRun.until(() -> html(activity).contains("Welcome") && !activity.isLoadingNow()));
        assertFalse(activity.isFinishing());

        // a page shown in place of the one on top (navigation parent "current"): back, with both at their start, goes
        // to the page below the one it replaced
        for (String[] page : new String[][]{{"/news/", "Research vessel returns"}, {"/contact/", "Front desk"}, {"/search/", "Results"}}) {
            ModuleNavigator.navigate(activity, KgoUrlCreator.create(AppRun.server.url() + page[0]));
            assertTrue(AppRun.until(() -> html(activity).contains(page[1]) && !activity.isLoadingNow()));
            pageFinished(activity);
        }
        WebView results = activity.getCurrentFragment().webView;
        // True means the app handled the guide link itself instead of letting the WebView load it.
        assertTrue(shadowOf(results).getWebViewClient().shouldOverrideUrlLoading(results, AppRun.server.url() + "/guide/?_kgourl_navigationparent=current"));
        assertTrue(AppRun.until(() -> html(activity).contains("Shore life") && !activity.isLoadingNow()));
        pageFinished(activity);
        activity.onBackPressed();
        assertTrue(AppRun.until(() -> html(activity).contains("Research vessel returns") && !activity.isLoadingNow()));

        // a page moved to an address that cannot be reached: the failed redirect is shown as an error
        ServerSocket closed = new ServerSocket(0);
        // Binding port 0 takes a free port, and closing it at once leaves an address nothing
        // listens on, so following /old/ to it fails to connect.
        closed.close();
        ((ObjectNode) AppRun.server.data.path("pages")).putObject("/old/").put("movedTo", "http://127.0.0.1:" + closed.getLocalPort() + "/new/");
        ModuleNavigator.navigate(activity, KgoUrlCreator.create(AppRun.server.url() + "/old/"));
        assertTrue(AppRun.until(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()));
    }

    /** What the WebView does when the page is in: onPageFinished, and the page's location back from its script. */
    static void pageFinished(ModuleActivity activity) {
        WebView webView = activity.getCurrentFragment().webView;
        String url = load(activity).baseUrl;
        shadowOf(webView).getWebViewClient().onPageFinished(webView, url);
        ValueCallback<String> callback = shadowOf(webView).getLastEvaluatedJavascriptCallback();
        // The script result arrives as a JSON string, hence the quotes round the URL; when no
        // script was evaluated there is no callback to answer.
        if (callback != null) callback.onReceiveValue("\"" + url + "\"");
    }

    /**
     * Returns null while no fragment or WebView is up, so wait conditions can call it during
     * fragment changes without failing.
     */
    static ShadowWebView.LoadDataWithBaseURL load(ModuleActivity activity) {
        if (activity.getCurrentFragment() == null || activity.getCurrentFragment().webView == null) return null;
        return shadowOf(activity.getCurrentFragment().webView).getLastLoadDataWithBaseURL();
    }

    /**
     * Gives empty text when nothing is loaded, so contains checks in wait conditions are simply
     * false until a page arrives.
     */
    static String html(ModuleActivity activity) {
        ShadowWebView.LoadDataWithBaseURL data = load(activity);
        return data == null || data.data == null ? "" : data.data;
    }
}
