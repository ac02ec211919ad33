/*
 * Follows a data push from the app's own sender through to the screen. The service gets a token,
 * the app is launched and put in the background, and the message is delivered on a separate
 * thread. The posted notification must carry the title and an expanded view, and its picture must
 * be fetched once. Its tap intent is then played through NotificationActivity into the running
 * ModuleActivity, which must load news exactly once, also across a later pause, stop and resume.
 */
package welbemex.kurogo.push;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import android.os.Looper;
import android.view.View;
import android.webkit.WebView;

import com.google.firebase.messaging.RemoteMessage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowWebView;

import java.util.List;

import edu.mbl.m.R;
import welbemex.kurogo.AppRun;
import welbemex.kurogo.activity.ModuleActivity;
import welbemex.kurogo.activity.NotificationActivity;
import welbemex.kurogo.application.KurogoApplication;
import welbemex.kurogo.notifications.KurogoFirebaseListenerService;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 24: a push message from the app's sender is posted (with its picture) and its tap opens its URL once. */
@RunWith(RobolectricTestRunner.class)
@Config(application = AppRun.class)
public class PushMessageTest {
    @Test
    public void messageShownAndOpened() throws Exception {
        KurogoFirebaseListenerService service = Robolectric.setupService(KurogoFirebaseListenerService.class);
        service.onNewToken("token-abc");
        ActivityController<ModuleActivity> app = AppRun.launch();
        ModuleActivity page = app.get();
        assertTrue(AppRun.until(() -> String.valueOf(pageBaseUrl(page)).startsWith(AppRun.server.url() + "/home/")));
        // The activity is paused and stopped so the message arrives with the app in the
        // background.
        app.pause().stop();

        String url = AppRun.server.url() + "/news/";
        String sender = KurogoApplication.getGcmSenderId();
        RemoteMessage message = new RemoteMessage.Builder(sender + "@fcm.googleapis.com")
                .addData("from", sender)
                .addData("source", "modo-communicate")
                .addData("title", "Lab news")
                .addData("body", "A new post")
                .addData("url", url)
                .addData("image_url", AppRun.server.url() + "/img/navbar.png")
                .build();
        // The picture's requests are counted before delivery, so the check below sees exactly the
        // one fetch the notification made, whatever earlier pages requested.
        int images = AppRun.server.requestsTo("/img/navbar.png").size();
        // the messaging library calls this off the main thread
        Thread delivery = new Thread(() -> service.onMessageReceived(message));
        delivery.start();
        // join waits up to 20 seconds and does not fail on timeout; a delivery still running would
        // show up as a missing notification below.
        delivery.join(20000);

        NotificationManager manager = (NotificationManager) KurogoApplication.instance.getSystemService(Context.NOTIFICATION_SERVICE);
        List<Notification> posted = shadowOf(manager).getAllNotifications();
        assertEquals(1, posted.size());
        Notification notification = posted.get(0);
        assertEquals("Lab news", notification.extras.getString(Notification.EXTRA_TITLE));
        assertNotNull(notification.bigContentView);
        assertEquals(images + 1, AppRun.server.requestsTo("/img/navbar.png").size());

        // getSavedIntent gives the intent wrapped in the notification's PendingIntent, which
        // Robolectric does not send, so NotificationActivity is built from it by hand.
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        NotificationActivity opened = Robolectric.buildActivity(NotificationActivity.class, tap).setup().get();
        Intent next = shadowOf(opened).getNextStartedActivity();
        assertEquals(ModuleActivity.class.getName(), next.getComponent().getClassName());
        // Counted now, so the tap must add exactly one news request.
        int before = AppRun.server.requestsTo("/news/").size();
        // ModuleActivity is singleTask: the running one gets the intent
        app.newIntent(next).restart().resume();
        assertTrue(AppRun.until(() -> AppRun.server.requestsTo("/news/").size() > before));
        assertTrue(AppRun.until(() -> String.valueOf(pageBaseUrl(page)).startsWith(url)));
        // once: neither the tap's own resume nor a later return to the app loads it again
        app.pause().stop().restart().resume();
        // Twenty rounds of idling the main looper with 50 ms sleeps, about one second, give any
        // extra load posted by the resume time to reach the server before the count.
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        assertEquals(before + 1, AppRun.server.requestsTo("/news/").size());
    }

    static String pageBaseUrl(ModuleActivity activity) {
        View view = activity.findViewById(R.id.boringWebViewWV);
        // Null until the view is a WebView with something loaded; callers wrap the result in
        // String.valueOf, so startsWith is simply false then.
        ShadowWebView.LoadDataWithBaseURL data = view instanceof WebView ? shadowOf((WebView) view).getLastLoadDataWithBaseURL() : null;
        return data == null ? null : data.baseUrl;
    }
}
