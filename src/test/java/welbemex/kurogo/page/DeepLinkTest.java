/*
 * Checks three ways of opening a page from outside, each of which must show the page and fetch it
 * from the server only once: a VIEW intent that creates ModuleActivity, a second VIEW intent
 * delivered to the running activity, and a notification intent relayed by NotificationActivity.
 * After each page appears, pause and resume cycles and settle() give late or repeated loads time
 * to reach the server, so the request counts taken afterwards would catch them.
 */
package welbemex.kurogo.page;

import android.content.Intent;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import welbemex.kurogo.AppRun;
import welbemex.kurogo.activity.ModuleActivity;
import welbemex.kurogo.activity.NotificationActivity;
import welbemex.kurogo.application.KurogoApplication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static welbemex.kurogo.page.SitePageTest.html;

/**
 * Job 13: a VIEW intent starts the app on its page; a later one reaches the running activity (onNewIntent) and opens
 * its page; a notification tap goes through NotificationActivity to its page. Each page is fetched once.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = AppRun.class)
public class DeepLinkTest {
    @Test
    public void linksAndNotificationTapsOpenTheirPageOnce() {
        ActivityController<ModuleActivity> controller = Robolectric.buildActivity(ModuleActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse(AppRun.server.url() + "/contact/"))).setup();
        ModuleActivity activity = controller.get();
        assertTrue(AppRun.until(() -> html(activity).contains("Front desk")));
        settle();
        assertEquals(1, AppRun.server.requestsTo("/contact/").size());

        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(AppRun.server.url() + "/news/")));
        // Pause and resume cycles follow both the new intent and the page's arrival; the count
        // below shows that neither fetched the news page a second time.
        controller.pause().resume();
        assertTrue(AppRun.until(() -> html(activity).contains("Research vessel returns")));
        controller.pause().resume();
        settle();
        assertEquals(1, AppRun.server.requestsTo("/news/").size());

        Intent tap = new Intent(KurogoApplication.instance, NotificationActivity.class).putExtra("url", AppRun.server.url() + "/search/");
        NotificationActivity notification = Robolectric.buildActivity(NotificationActivity.class, tap).setup().get();
        // NotificationActivity only relays: it finishes at once, and the intent it started for
        // ModuleActivity is read from its shadow and built into a second activity by hand, since
        // Robolectric records started activities but does not launch them.
        assertTrue(notification.isFinishing());
        Intent started = shadowOf(notification).getNextStartedActivity();
        assertEquals(ModuleActivity.class.getName(), started.getComponent().getClassName());
        ActivityController<ModuleActivity> second = Robolectric.buildActivity(ModuleActivity.class, started).setup();
        assertTrue(AppRun.until(() -> html(second.get()).contains("Results")));
        second.pause().resume();
        settle();
        assertEquals(1, AppRun.server.requestsTo("/search/").size());
    }

    /** Lets the main looper and the background HTTP threads run for a second. */
    static void settle() {
        // Waits a fixed second by giving until a condition that turns true only once the deadline
        // has passed; that deadline is set when the anonymous object is built. The boolean result
        // is ignored because reaching the deadline is the whole point.
        AppRun.until(new java.util.function.BooleanSupplier() {
            final long end = System.currentTimeMillis() + 1000;

            @Override
            public boolean getAsBoolean() {
                return System.currentTimeMillis() > end;
            }
        });
    }
}
