/*
 * Loads the first page, drains the activities started during startup, then passes two
 * plugin-naming URLs to the page's WebViewClient. Both calls return false, so the web view loads
 * them as pages, and after the main looper is idled no new activity has been started.
 */
package welbemex.kurogo;

import android.os.Looper;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import welbemex.kurogo.activity.ModuleActivity;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Job 27 from the app's start: the app registers no native plugin, so a page link that names a plugin gets a null
 * route from DeepLinkRouter and is loaded as a page (the bridge's plugin/plugin_exists answers: WebBridgeTest).
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = AppRun.class)
public class PluginRouteTest {
    @Test
    public void linkToUnknownPluginIsNotRouted() {
        ModuleActivity activity = AppRun.launch().get();
        assertTrue(AppRun.until(() -> StartApp.pageHtml(activity) != null));
        // The web view of the page on screen, whose client is asked below.
        WebView webView = StartApp.webView(activity);
        while (shadowOf(activity).getNextStartedActivity() != null) ;

        // a site link that names a plugin, and a link of type native_plugin: DeepLinkRouter finds no route for
        // "barcode", so nothing is started and the web view loads the link as a page
        String named = AppRun.server.url() + "/news/?_kgourl_nativeplugin=barcode";
        // false: the client leaves the URL to the web view, which loads it as a page.
        assertFalse(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, named));
        String typed = AppRun.server.url() + "/barcode/?_kgourl_type=native_plugin&code=1";
        assertFalse(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, typed));
        // Runs anything the two calls posted before checking for started activities.
        shadowOf(Looper.getMainLooper()).idle();
        // null only holds because the startup intents were drained before the links were passed
        // in.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
