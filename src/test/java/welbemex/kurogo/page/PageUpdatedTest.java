/*
 * Builds a back stack of home, news and contact, then changes the server's news HTML and slows its
 * replies by 300 ms before going back. The cached news must appear first, with a snackbar offering
 * the update. Only the snackbar's action may then put the new text on screen.
 */
package welbemex.kurogo.page;

import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import app.fragment.ModuleNavigator;
import app.links.KgoUrlCreator;
import welbemex.kurogo.AppRun;
import welbemex.kurogo.activity.ModuleActivity;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static welbemex.kurogo.page.SitePageTest.html;
import static welbemex.kurogo.page.SitePageTest.pageFinished;

/**
 * Job 10 from the app's start: back to a page that asks to be refreshed on return (RefreshOnReturn, stale page not
 * refreshed automatically) shows the cached copy; when the server's copy has changed, a snackbar offers it and its
 * Reload puts the new page on screen.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = AppRun.class)
public class PageUpdatedTest {
    @Test
    public void changedPageIsOfferedAndReloaded() {
        ModuleActivity activity = AppRun.launch().get();
        assertTrue(AppRun.until(() -> html(activity).contains("Welcome")));
        pageFinished(activity);
        ModuleNavigator.navigate(activity, KgoUrlCreator.create(AppRun.server.url() + "/news/"));
        assertTrue(AppRun.until(() -> html(activity).contains("Research vessel returns")));
        pageFinished(activity);
        ModuleNavigator.navigate(activity, KgoUrlCreator.create(AppRun.server.url() + "/contact/"));
        assertTrue(AppRun.until(() -> html(activity).contains("Front desk")));
        pageFinished(activity);

        AppRun.server.setPageHtml("/news/", "<ul><li>Storm warning</li></ul>");
        AppRun.server.latencyMillis = 300;
        activity.onBackPressed();
        assertTrue(AppRun.until(() -> activity.mSnackbar.isShown()));
        // Once the snackbar shows, the screen must still hold the cached list: the changed page is
        // only offered, not loaded.
        assertTrue(html(activity).contains("Research vessel returns"));
        assertFalse(html(activity).contains("Storm warning"));

        // The Reload button is found through the Material library's own id for a snackbar's action
        // view.
        View reload = activity.mSnackbar.getView().findViewById(com.google.android.material.R.id.snackbar_action);
        assertTrue(reload.performClick());
        assertTrue(AppRun.until(() -> html(activity).contains("Storm warning")));
    }
}
