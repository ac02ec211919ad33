/*
 * Launches the app once with no stored LastAppUrl, waits for the home page and the drawer, and
 * checks what reached the page, the action bar, the toolbar, the drawer, SiteManager and the
 * prefs. The helpers read the content web view's last loadDataWithBaseURL, the colour a bar's
 * background paints and the drawer row titles.
 */
package welbemex.kurogo.activity;

import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowWebView;

import app.browser.ReloadableFragment;
import app.config.AppPrefs;
import app.location.theme.SiteManager;
import edu.mbl.m.R;
import welbemex.kurogo.AppRun;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 1: the app's start, from the launcher through splash and hello to the site's home page. */
@RunWith(RobolectricTestRunner.class)
@Config(application = AppRun.class)
public class StartTest {
    @Test
    public void startShowsHomePageWithThemeAndMenus() {
        // a first start: no app URL kept from an earlier hello
        AppPrefs.getGlobalPrefs().edit().remove("LastAppUrl").commit();
        // The stored pref and the in-memory value are both cleared, so this start uses neither.
        AppPrefs.lastAppUrl = null;

        ModuleActivity activity = AppRun.launch().get();
        assertTrue("home page shown", AppRun.until(() -> String.valueOf(html(activity)).contains("Welcome, guest")));
        // The result is not checked here. The drawer assertion below fails if the drawer never
        // fills.
        AppRun.until(() -> items(activity.leftDrawerList).length() > 0);

        // the page is the site's home page (hello's homeURL), in a reloadable page fragment
        ReloadableFragment page = (ReloadableFragment) activity.getSupportFragmentManager().findFragmentById(R.id.content_frame);
        // The HTML is loaded with homeUrl as its base, so the page's relative links resolve
        // against the home URL.
        assertEquals(SiteManager.homeUrl, shadowOf(webView(activity)).getLastLoadDataWithBaseURL().baseUrl);
        assertTrue(SiteManager.homeUrl.startsWith(AppRun.server.url() + "/home/"));
        // its X-Kurogo-Page title reached the page; on the site home the bar shows the site's navbar image
        // (siteconfig navbarImage) in place of the title
        assertEquals("Home", page.pageOptions.title);
        // The DISPLAY_SHOW_TITLE bit is clear, so the bar shows no title text.
        assertEquals(0, activity.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_SHOW_TITLE);
        // the site theme's colours reach the toolbar and the drawer
        assertEquals(0xff003366, colour(activity.getToolbar().getBackground()));
        assertEquals(0xfff2f2f2, colour(activity.leftDrawerList.getBackground()));
        // the server's navigation menu reaches the drawer
        assertEquals("Home; News; Marine lab; Staff; ", items(activity.leftDrawerList));

        // one hello per start; the messaging module is the one under kurogo_messaging, not a later module without parentId
        assertEquals(1, AppRun.server.requestsTo("/kurogo/hello.json").size());
        assertEquals("notifications", SiteManager.messagingModuleId);
        // hello's appURL is kept for the next start
        assertEquals(AppRun.server.url(), AppPrefs.getGlobalString("LastAppUrl", null));
    }

    static WebView webView(ModuleActivity activity) {
        View view = activity.findViewById(R.id.boringWebViewWV);
        return view instanceof WebView ? (WebView) view : null;
    }

    static String html(ModuleActivity activity) {
        WebView webView = webView(activity);
        // Gives null both when there is no web view and when nothing was loaded with
        // loadDataWithBaseURL.
        ShadowWebView.LoadDataWithBaseURL data = webView == null ? null : shadowOf(webView).getLastLoadDataWithBaseURL();
        return data == null ? null : data.data;
    }

    /** The colour a bar's background paints: plain, or under the navbar image. */
    static int colour(Drawable background) {
        // With the navbar image, the background is a layer list whose first layer is the colour
        // shape. Without it, the background is a plain ColorDrawable. Any other kind throws
        // ClassCastException and fails the test.
        if (background instanceof LayerDrawable) {
            return ((ShapeDrawable) ((LayerDrawable) background).getDrawable(0)).getPaint().getColor();
        }
        return ((ColorDrawable) background).getColor();
    }

    static String items(ListView list) {
        ListAdapter adapter = list.getAdapter();
        StringBuilder text = new StringBuilder();
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
            // Rows with no title view are skipped. Each title ends with "; ", so expected strings
            // end with "; " too.
            TextView title = adapter.getView(i, null, list).findViewById(R.id.navmenuItemTitle);
            if (title != null) text.append(title.getText()).append("; ");
        }
        return text.toString();
    }
}
