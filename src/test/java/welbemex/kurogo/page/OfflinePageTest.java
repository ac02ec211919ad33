/*
 * Walks one activity through falling connectivity. Pages are first loaded while the server runs,
 * so some of them are cached. Then the server is stopped, and then the network is reported lost.
 * At each stage, cached pages must still open. An uncached page must instead give an error dialog,
 * or the offline indicator on the bottom bar, and leave the last page on screen.
 */
package welbemex.kurogo.page;

import android.app.Dialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.view.View;

import androidx.appcompat.app.AlertDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetwork;

import app.auth.CacheChecker;
import app.fragment.ModuleNavigator;
import app.links.KgoUrlCreator;
import app.links.MutableUrl;
import welbemex.kurogo.AppRun;
import welbemex.kurogo.activity.ModuleActivity;
import welbemex.kurogo.application.KurogoApplication;
import welbemex.kurogo.views.BottomBarLoader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static welbemex.kurogo.page.SitePageTest.html;
import static welbemex.kurogo.page.SitePageTest.pageFinished;

/**
 * Job 7 and issue 7 from the app's start: pages come cache-first; with the server gone a cached page still opens
 * and an uncached one gives the error dialog; with no network a cached page opens from the cache and an uncached
 * one shows the offline bar, the page on screen staying as it was.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = AppRun.class)
public class OfflinePageTest {
    @Test
    public void cachedPagesOpenWithoutTheServer() {
        ModuleActivity activity = AppRun.launch().get();
        assertTrue(AppRun.until(() -> html(activity).contains("Welcome")));
        pageFinished(activity);
        String news = AppRun.server.url() + "/news/";
        // The cache is queried with the address MutableUrl gives for the news link, not the plain
        // server URL; news must not be cached before it is opened, or the later isCached check
        // would prove nothing.
        String newsPage = ((MutableUrl) KgoUrlCreator.create(news)).getUrl();
        assertFalse(CacheChecker.isCached(newsPage));
        ModuleNavigator.navigate(activity, KgoUrlCreator.create(news));
        assertTrue(AppRun.until(() -> html(activity).contains("Research vessel returns")));
        pageFinished(activity);
        assertTrue(CacheChecker.isCached(newsPage));

        // a page the server doesn't have: its error page is shown
        ModuleNavigator.navigate(activity, KgoUrlCreator.create(AppRun.server.url() + "/nosuch/"));
        assertTrue(AppRun.until(() -> html(activity).contains("No page at /nosuch/")));
        pageFinished(activity);

        // the server is gone: the cached page still opens, an uncached one gives the error dialog
        AppRun.server.stop();
        ModuleNavigator.navigate(activity, KgoUrlCreator.create(news));
        // The page must both be shown and have no load running before the next navigation, so the
        // dialog checked below belongs to the uncached contact page and not to this one.
        assertTrue(AppRun.until(() -> html(activity).contains("Research vessel returns") && !activity.isLoadingNow()));
        pageFinished(activity);
        ModuleNavigator.navigate(activity, KgoUrlCreator.create(AppRun.server.url() + "/contact/"));
        assertTrue(AppRun.until(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog
                && ShadowDialog.getLatestDialog().isShowing()));
        ShadowDialog.getLatestDialog().dismiss();
        // The failed page does not replace the one on screen: the cached news HTML is still the
        // WebView's last loaded data.
        assertTrue(html(activity).contains("Research vessel returns"));

        // no network: the home page comes from the cache; an uncached page shows the offline bar
        ShadowConnectivityManager connectivity = shadowOf((ConnectivityManager)
                KurogoApplication.instance.getSystemService(Context.CONNECTIVITY_SERVICE));
        // Going offline takes two steps: the active network info is cleared for code that reads
        // it, and every registered network callback is told the network was lost, for code that
        // listens instead.
        connectivity.setActiveNetworkInfo(null);
        for (ConnectivityManager.NetworkCallback callback : connectivity.getNetworkCallbacks()) {
            callback.onLost(ShadowNetwork.newInstance(1));
        }
        ModuleNavigator.navigate(activity, KgoUrlCreator.create(AppRun.server.url() + "/home/"));
        assertTrue(AppRun.until(() -> html(activity).contains("Welcome") && !activity.isLoadingNow()));
        pageFinished(activity);
        // The latest dialog is noted so that the assertSame below shows the uncached offline page
        // raised no new dialog, only the bar.
        Dialog lastDialog = ShadowDialog.getLatestDialog();
        ModuleNavigator.navigate(activity, KgoUrlCreator.create(AppRun.server.url() + "/search/"));
        BottomBarLoader bar = KurogoApplication.instance.bottomBarLoader;
        assertTrue(AppRun.until(() -> !activity.isLoadingNow() && bar.getVisibility() == View.VISIBLE));
        assertEquals(BottomBarLoader.IndicatorMode.Offline, bar.getIndicatorMode());
        assertTrue(html(activity).contains("Welcome"));
        assertSame(lastDialog, ShadowDialog.getLatestDialog());
    }
}
