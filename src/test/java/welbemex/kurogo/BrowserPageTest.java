/*
 * Launches the app against the site server, then calls ModuleNavigator with links from
 * KgoUrlCreator to put browser fragments into content_frame. The shadow web view only records
 * calls, so loaded() reports a finished page by pushing a history entry and calling the client's
 * onPageFinished, after which the fragment updates its buttons. Page content is read back from the
 * last loadDataWithBaseURL. The steps share the activity and the server's request log and must run
 * in order, since the back presses at the end return to fragments opened earlier.
 */
package welbemex.kurogo;

import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowWebView;

import app.browser.BasicAuthDialog;
import app.browser.BrowserFragment;
import app.browser.NoNavBrowserFragment;
import app.fragment.ModuleNavigator;
import app.links.KgoUrlCreator;
import edu.mbl.m.R;
import welbemex.kurogo.activity.ModuleActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Job 11 from the app's start: a link to a page outside the site opens the in-app browser (BrowserFragment) with the
 * page from the server and its back, forward, refresh and open-outside buttons; a link marked internal_page opens
 * the browser without buttons (NoNavBrowserFragment), whose pull-to-refresh reloads the page.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = AppRun.class)
public class BrowserPageTest {
    /**
     * Set at launch and read by onScreen and signIn, so those helpers only work afterwards.
     */
    private ModuleActivity activity;

    private Fragment onScreen() {
        // The fragment now in content_frame; it is polled inside until because fragment
        // transactions complete on the main looper.
        return activity.getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }

    private static String html(WebView web) {
        ShadowWebView.LoadDataWithBaseURL data = shadowOf(web).getLastLoadDataWithBaseURL();
        // Returns an empty string rather than null, so contains can be called before anything has
        // loaded.
        return data == null ? "" : data.data;
    }

    /** The web view shows a URL: it enters the history and the page's client hears that the load finished. */
    private static void loaded(WebView web, String url) {
        shadowOf(web).pushEntryToHistory(url);
        shadowOf(web).getWebViewClient().onPageFinished(web, url);
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    @Test
    public void outsidePagesOpenInTheInAppBrowser() {
        activity = AppRun.launch().get();
        assertTrue(AppRun.until(() -> StartApp.pageHtml(activity) != null));
        String root = AppRun.server.url();

        // _kgourl_type=external forces the external type even though the URL is on the site's own
        // server.
        ModuleNavigator.navigate(activity, KgoUrlCreator.create(root + "/guide/?_kgourl_type=external"));
        assertTrue(AppRun.until(() -> onScreen() instanceof BrowserFragment && html(((BrowserFragment) onScreen()).webView).contains("Shore life")));
        BrowserFragment browser = (BrowserFragment) onScreen();
        WebView web = browser.webView;
        // With a single history entry, back and forward are disabled while refresh stays enabled.
        loaded(web, root + "/guide/");
        assertFalse(browser.backButton.isEnabled());
        assertFalse(browser.forwardButton.isEnabled());
        assertTrue(browser.refreshButton.isEnabled());

        // a link inside the outside page stays in the in-app browser
        String tides = root + "/guide/tides";
        WebViewClient client = shadowOf(web).getWebViewClient();
        // false means the client lets the web view load the link itself, so the test loads it and
        // reports completion.
        assertFalse(client.shouldOverrideUrlLoading(web, tides));
        web.loadUrl(tides);
        loaded(web, tides);
        assertTrue(browser.backButton.isEnabled());

        // back and forward move through the page's history
        browser.backButton.performClick();
        // Back goes from tides to the guide page, after which forward becomes possible.
        assertEquals(root + "/guide/", web.getUrl());
        assertTrue(browser.forwardButton.isEnabled());
        browser.forwardButton.performClick();
        assertEquals(tides, web.getUrl());

        // refresh fetches the page shown again, past the web view's cache
        browser.refreshButton.performClick();
        // Refresh clears the web view cache, and the server's request log confirms the page was
        // fetched again.
        assertTrue(shadowOf(web).wasClearCacheCalled());
        assertTrue(AppRun.until(() -> html(web).contains("High water")));
        assertTrue(AppRun.server.requests.toString(), !AppRun.server.requestsTo("/guide/tides").isEmpty());

        // open outside: the page shown goes to the device's browser
        shadowOf(activity).clearNextStartedActivities();
        browser.externalButton.performClick();
        Intent outside = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, outside.getAction());
        // startsWith allows text after the tides URL in the intent's data.
        assertTrue(outside.getDataString(), outside.getDataString().startsWith(tides));

        // internal_page: the browser without buttons; pull-to-refresh reloads it from the server
        ModuleNavigator.navigate(activity, KgoUrlCreator.create(root + "/guide/?_kgourl_type=external&_kgourl_nativebrowser=internal_page"));
        assertTrue(AppRun.until(() -> onScreen() instanceof NoNavBrowserFragment && html(((BrowserFragment) onScreen()).webView).contains("Shore life")));
        NoNavBrowserFragment page = (NoNavBrowserFragment) onScreen();
        // This fragment has no bottom menu; the cast to BrowserFragment while waiting works
        // because NoNavBrowserFragment is one.
        assertNull(page.getView().findViewById(R.id.urla_bottomMenu));
        // Counting guide fetches before the refresh lets the wait detect a new one.
        int fetched = AppRun.server.requestsTo("/guide/").size();
        SwipeRefreshLayout pull = page.getView().findViewById(R.id.pullToRefreshContainer);
        // The refresh indicator is set by hand as a pull would set it, then onRefresh is called
        // directly. The indicator clears and the web view shows only after loaded reports the
        // finished page.
        pull.setRefreshing(true);
        page.onRefresh();
        assertTrue(AppRun.until(() -> AppRun.server.requestsTo("/guide/").size() > fetched));
        loaded(page.webView, root + "/guide/");
        assertFalse(pull.isRefreshing());
        assertEquals(View.VISIBLE, page.webView.getVisibility());

        // an outside page that asks for a sign-in, shown again by back: the web view is handed the page to sign in to
        ModuleNavigator.navigate(activity, KgoUrlCreator.create(root + "/secure/?_kgourl_type=external"));
        // The secure page asks for credentials through a BasicAuthDialog, which is dismissed
        // without an answer.
        assertTrue(AppRun.until(() -> signIn() != null));
        signIn().dismiss();
        BrowserFragment secure = (BrowserFragment) onScreen();
        ModuleNavigator.navigate(activity, KgoUrlCreator.create(root + "/news/"));
        // Waits until the news page has replaced the secure browser and finished loading before
        // going back.
        assertTrue(AppRun.until(() -> onScreen() != secure && !activity.isLoadingNow()));
        // back: the news page first returns to its start, then the sign-in page comes back and is fetched again
        activity.onBackPressed();
        assertTrue(AppRun.until(() -> !activity.isLoadingNow()));
        activity.onBackPressed();
        // The second back restores the same secure fragment, and its last loaded URL starting with
        // the secure path shows the page was requested again.
        assertTrue(AppRun.until(() -> onScreen() == secure && String.valueOf(shadowOf(secure.webView).getLastLoadedUrl()).startsWith(root + "/secure/")));
    }

    private DialogFragment signIn() {
        // Null while no sign-in dialog is showing.
        return (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(BasicAuthDialog.TAG);
    }
}
