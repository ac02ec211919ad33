package welbemex.kurogo.page;

import android.webkit.ValueCallback;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowWebView;

import app.browser.ReloadableFragment;
import app.fragment.ModuleNavigator;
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
    public void openRefreshAndGoBack() {
        ModuleActivity activity = AppRun.launch().get();
        assertTrue(AppRun.until(() -> html(activity).contains("Welcome")));
        pageFinished(activity);
        String home = AppRun.server.url() + "/home/";

        // open: HTML, encoding, headers, back stack
        ModuleNavigator.navigate(activity, KgoUrlCreator.create(AppRun.server.url() + "/news/"));
        assertTrue(AppRun.until(() -> html(activity).contains("Research vessel returns")));
        pageFinished(activity);
        ReloadableFragment news = (ReloadableFragment) activity.getCurrentFragment();
        assertEquals("utf-8", load(activity).encoding);
        assertEquals("text/html", load(activity).mimeType);
        assertEquals("News", news.pageOptions.title);
        assertEquals("news", news.pageOptions.module);
        assertTrue(news.getTag().startsWith(AppRun.server.url() + "/news/"));
        assertTrue(AppRun.server.referers.get("/news/").startsWith(home));
        assertEquals(2, activity.getSupportFragmentManager().getBackStackEntryCount());

        // pull-to-refresh: the changed page reaches the screen, asked for with the page's Referer
        ModuleNavigator.navigate(activity, KgoUrlCreator.create(AppRun.server.url() + "/contact/"));
        assertTrue(AppRun.until(() -> html(activity).contains("Front desk")));
        pageFinished(activity);
        ReloadableFragment contact = (ReloadableFragment) activity.getCurrentFragment();
        AppRun.server.setPageHtml("/contact/", "<p>Front desk closed</p>");
        AppRun.server.referers.clear();
        AppRun.server.latencyMillis = 300;
        contact.onRefresh();
        assertTrue(AppRun.until(() -> html(activity).contains("Front desk closed")));
        AppRun.server.latencyMillis = 0;
        assertTrue(AppRun.server.referers.get("/contact/").startsWith(AppRun.server.url() + "/news/"));

        // back: the page below shows again, at once
        activity.onBackPressed();
        assertTrue(AppRun.until(() -> html(activity).contains("Research vessel returns") && !activity.isLoadingNow()));
        assertEquals(2, activity.getSupportFragmentManager().getBackStackEntryCount());

        // the page moved on inside its web view: back first brings its start page back
        pageFinished(activity);
        ShadowWebView.LoadDataWithBaseURL shown = load(activity);
        WebView webView = activity.getCurrentFragment().webView;
        shadowOf(webView).getWebViewClient().onPageFinished(webView, AppRun.server.url() + "/news/?page=2");
        activity.onBackPressed();
        assertTrue(AppRun.until(() -> load(activity) != shown && html(activity).contains("Research vessel returns")
                && !activity.isLoadingNow()));
        assertEquals(2, activity.getSupportFragmentManager().getBackStackEntryCount());

        // a page whose navigation parent is the site: back goes home
        ModuleNavigator.navigate(activity, KgoUrlCreator.create(AppRun.server.url() + "/search/?_kgourl_navigationparent=site"));
        assertTrue(AppRun.until(() -> html(activity).contains("Results")));
        pageFinished(activity);
        assertEquals("site", ((ReloadableFragment) activity.getCurrentFragment()).currentUrl);
        activity.onBackPressed();
        assertTrue(AppRun.until(() -> html(activity).contains("Welcome") && !activity.isLoadingNow()));
        assertFalse(activity.isFinishing());
    }

    /** What the WebView does when the page is in: onPageFinished, and the page's location back from its script. */
    static void pageFinished(ModuleActivity activity) {
        WebView webView = activity.getCurrentFragment().webView;
        String url = load(activity).baseUrl;
        shadowOf(webView).getWebViewClient().onPageFinished(webView, url);
        ValueCallback<String> callback = shadowOf(webView).getLastEvaluatedJavascriptCallback();
        if (callback != null) callback.onReceiveValue("\"" + url + "\"");
    }

    static ShadowWebView.LoadDataWithBaseURL load(ModuleActivity activity) {
        if (activity.getCurrentFragment() == null || activity.getCurrentFragment().webView == null) return null;
        return shadowOf(activity.getCurrentFragment().webView).getLastLoadDataWithBaseURL();
    }

    static String html(ModuleActivity activity) {
        ShadowWebView.LoadDataWithBaseURL data = load(activity);
        return data == null || data.data == null ? "" : data.data;
    }
}
