package zzscratcha;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.google.firebase.messaging.RemoteMessage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import app.links.KgoUrlCreator;
import welbemex.kurogo.activity.ModuleActivity;
import welbemex.kurogo.activity.NotificationActivity;
import welbemex.kurogo.application.KurogoApplication;
import welbemex.kurogo.notifications.KurogoFirebaseListenerService;

import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class AScratchTest {
    @Test
    public void appStarts() {
        KurogoApplication app = KurogoApplication.instance;
        assertNotNull(app);
        assertSame(app, RuntimeEnvironment.getApplication());
        assertNotNull(KgoUrlCreator.INSTANCE.create("https://m.mbl.edu/home"));
        System.out.println("kurogoUrl=" + KurogoApplication.getKurogoUrl() + " firebase=" + app.firebaseApp);
        assertFalse(KurogoApplication.isInForeground());
        ActivityController<NotificationActivity> c = Robolectric.buildActivity(NotificationActivity.class,
                new Intent(app, NotificationActivity.class).putExtra("url", "https://m.mbl.edu/x")).setup();
        System.out.println("resumedPage=" + app.resumedPage + " fg=" + KurogoApplication.isInForeground());
        Intent next = Shadows.shadowOf(app).getNextStartedActivity();
        System.out.println("next=" + next + " extras=" + next.getExtras());
    }

    @Test
    public void pushShown() {
        KurogoApplication app = KurogoApplication.instance;
        KurogoFirebaseListenerService svc = Robolectric.setupService(KurogoFirebaseListenerService.class);
        svc.onNewToken("tok");
        RemoteMessage m = new RemoteMessage.Builder(KurogoApplication.getGcmSenderId())
                .addData("from", KurogoApplication.getGcmSenderId()).addData("source", "modo-communicate").addData("title", "T").addData("body", "B")
                .addData("url", "https://m.mbl.edu/news").addData("actions", "{\"a\":\"b\"}").build();
        try {
            svc.onMessageReceived(m);
        } catch (Throwable t) { t.printStackTrace(); }
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        System.out.println("notifications=" + Shadows.shadowOf(nm).getAllNotifications().size()
                + " from=" + m.getFrom());
    }
}
