/*
 * Receives Firebase Cloud Messaging pushes and routes them three ways. Any "actions" JSON in the
 * data is flattened to a string map and dispatched to the application's event store. Messages from
 * the configured sender whose "source" is "modo-communicate" become system notifications. These
 * are styled with a title, a body and an optional downloaded image, and grouped under one key. On
 * API 23+ they also get a summary with fixed id 1 once four or more notifications are active. Any
 * other message is rebroadcast locally to the resumed page with its data as extras. New tokens are
 * saved to preferences, and on API 26+ the channel used for posting is created at that point.
 */
package welbemex.kurogo.notifications;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.RemoteViews;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.NotificationCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.events.EventHolder;
import app.notification.NotificationFilter;
import app.config.AppPrefs;
import app.links.KgoUrlCreator;
import app.links.MutableUrl;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.squareup.picasso.Picasso;

import kotlin.collections.MapsKt;

import edu.mbl.m.R;

import java.io.IOException;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.zip.CRC32;

import welbemex.kurogo.activity.NotificationActivity;
import welbemex.kurogo.application.KurogoApplication;

/**
 * Handle push notifications.
 */
public class KurogoFirebaseListenerService extends FirebaseMessagingService {
    public static final String TAG = KurogoFirebaseListenerService.class.getSimpleName();

    /**
     * Returns the id used to post a notification and to request PendingIntents. Because the
     * fallback mixes in the time, identical messages usually get distinct ids and do not replace
     * each other.
     */
    public static int createNotificationId(RemoteMessage message) {
        Map<String, String> data = message.getData();

        // Use the dedicated "id" field for the notification ID if present.
        // Otherwise, fall back to a hash of the notification body + url + current time.
        String customIdText = data.get("id");
        if (customIdText != null && !TextUtils.isEmpty(customIdText)) {
            // A non-numeric "id" makes Integer.valueOf throw NumberFormatException, which escapes
            // through onMessageReceived's rethrow; for example "42" gives 42.
            return Integer.valueOf(customIdText);
        }
        String body = data.get("body");
        String url = data.get("url");
        String notificationIdString = (TextUtils.isEmpty(body) ? "" : body) +
                (TextUtils.isEmpty(url) ? "" : url) +
                System.currentTimeMillis();
        CRC32 checksum = new CRC32();
        // getBytes uses the platform default charset, which is UTF-8 on Android.
        checksum.update(notificationIdString.getBytes());
        // getValue holds an unsigned 32-bit value in a long, and the int cast keeps the low 32
        // bits. Values above Integer.MAX_VALUE therefore wrap negative, so 0xFFFFFFFF becomes -1.
        return (int) checksum.getValue();
    }

    /**
     * Called when a message is received.
     *
     * @param message Represents the message received from FCM.
     */
    @Override
    public void onMessageReceived(RemoteMessage message) {
        // Checked exceptions from JSON parsing and URL creation are rethrown unchanged.
        try {
            String from = message.getFrom();
            Map<String, String> data = message.getData();

            String notificationType = null;
            // notificationType stays null when the key is missing, which sends the message down
            // the broadcast branch below.
            if (data != null && data.containsKey("source")) {
                notificationType = data.get("source");
            }

            // Record actions
            if (data != null && data.containsKey("actions")) {
                EventHolder eventStore = KurogoApplication.instance.eventStore;
                String actionsJson = data.get("actions");
                // A parse error from readTree is rethrown and ends handling of the whole message,
                // so nothing is posted or broadcast.
                JsonNode rootNode = new ObjectMapper().readTree(actionsJson);
                Iterator<Map.Entry<String, JsonNode>> fields = rootNode.fields();
                Map<String, String> actions = new LinkedHashMap<>();
                while (fields.hasNext()) {
                    Map.Entry<String, JsonNode> field = fields.next();
                    // asText flattens each top-level value, so {"a":"x","n":3} becomes a=x, n=3.
                    // Nested objects or arrays become empty strings, and LinkedHashMap keeps the
                    // JSON field order.
                    actions.put(field.getKey(), field.getValue().asText());
                }
                // Actions are dispatched before either the notification or the broadcast handling
                // below, whichever branch follows.
                eventStore.getEvent().dispatch(MapsKt.toMap(actions));
            }

            // Both the sender match and the "modo-communicate" source are required; anything else
            // falls to the local broadcast branch.
            if (KurogoApplication.getGcmSenderId().equals(from) &&
                    notificationType != null && notificationType.equals("modo-communicate")) {

                int notificationId = createNotificationId(message);
                // The Kurogo URL doubles as the channel id, matching the channel that onNewToken
                // creates on API 26+.
                String channelId = KurogoApplication.getKurogoUrl();
                NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, channelId);

                // Content, icon and intent are set only for app notifications; otherwise the bare
                // builder is still passed to notify below.
                if (NotificationFilter.isAppNotification(message)) {
                    Map<String, String> messageData = message.getData();
                    String title = messageData.get("title");
                    String body = messageData.get("body");
                    String url = messageData.get("url");

                    Intent intent = new Intent(KurogoFirebaseListenerService.this, NotificationActivity.class);

                    // Without a url, open the message center
                    if (TextUtils.isEmpty(url)) {
                        if (KgoUrlCreator.getAppUrl == null || KgoUrlCreator.getBaseUrl == null) {
                            throw new Exception("KgoUrlCreator.init() must be called before calling create()");
                        }
                        url = new MutableUrl("kgo://web/kurogo_message_center",
                                KgoUrlCreator.getAppUrl, KgoUrlCreator.getBaseUrl).getUrl();
                    }
                    // Without an "id" field, this second call can yield a value different from
                    // notificationId, since the time part may have changed.
                    int requestCode = createNotificationId(message);
                    intent.putExtra("url", url);

                    // PendingIntent treats intents that differ only in extras as equal, so the
                    // per-message request code keeps each notification's url separate.
                    // FLAG_UPDATE_CURRENT replaces the extras on a matching intent. FLAG_IMMUTABLE
                    // states mutability explicitly, which API 31+ requires.
                    PendingIntent pIntent = PendingIntent.getActivity(
                            this,
                            requestCode,
                            intent,
                            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
                    );

                    // PRIORITY_MAX only applies before API 26; from then on the channel importance
                    // decides. Auto-cancel dismisses the notification when tapped.
                    notificationBuilder
                            .setContentTitle(title)
                            .setContentText(body)
                            .setSmallIcon(R.drawable.notification_icon)
                            .setTicker(title)
                            .setContentIntent(pIntent)
                            .setPriority(Notification.PRIORITY_MAX)
                            .setAutoCancel(true);

                    // The shared group key "1" lets the summary notification posted below collect
                    // these notifications.
                    notificationBuilder.setGroup("1");

                    String imageUrl = messageData.get("image_url");
                    Bitmap bitmap = null;
                    if (imageUrl != null) {
                        try {
                            // Picasso's get() loads synchronously, blocking this service thread.
                            // An IOException leaves bitmap null, so the text style below is used
                            // instead.
                            bitmap = Picasso.get().load(imageUrl).get();
                        } catch (IOException e) {
                            e.toString();
                            e.printStackTrace();
                        }
                    }

                    // The compact and expanded custom layouts both carry the title and body, and
                    // only the expanded one holds the picture. DecoratedCustomViewStyle keeps the
                    // system header around them.
                    if (bitmap != null) {
                        // Show the image with the title and body in custom layouts
                        RemoteViews compactView = new RemoteViews(getPackageName(),
                                R.layout.notification_big_picture_and_text_compact);
                        RemoteViews expandedView = new RemoteViews(getPackageName(),
                                R.layout.notification_big_picture_and_text_expanded);
                        compactView.setTextViewText(R.id.body, body);
                        compactView.setTextViewText(R.id.title, title);
                        expandedView.setTextViewText(R.id.body, body);
                        expandedView.setTextViewText(R.id.title, title);
                        expandedView.setImageViewBitmap(R.id.big_picture, bitmap);
                        notificationBuilder
                                .setStyle(new NotificationCompat.DecoratedCustomViewStyle())
                                .setCustomContentView(compactView)
                                .setCustomBigContentView(expandedView);
                    } else if (body != null) {
                        // Without an image, BigTextStyle lets the full body show when the
                        // notification is expanded.
                        notificationBuilder.setStyle(new NotificationCompat.BigTextStyle().bigText(body));
                    }
                }

                try {
                    NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
                    // Posting failures are caught so that they do not prevent the summary step.
                    if (notificationManager != null) {
                        notificationManager.notify(notificationId, notificationBuilder.build());
                    }
                } catch (Exception e) {
                    e.toString();
                }

                // Android 6.0+ can display a single notification for all app-notification module updates.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    if (NotificationFilter.isAppNotification(message)) {
                        // Only show an aggregate notification if there are four or more active notifications
                        NotificationManager notificationManager = (NotificationManager) KurogoApplication.instance.getSystemService(NOTIFICATION_SERVICE);
                        // The active count includes the notification just posted if that post
                        // succeeded, so the summary appears from the fourth active one onward.
                        if (notificationManager != null && notificationManager.getActiveNotifications().length >= 4) {
                            // Fixed id 1 makes each new summary replace the previous one instead
                            // of stacking.
                            notificationId = 1;

                            Intent intent = new Intent(this, NotificationActivity.class);
                            if (KgoUrlCreator.getAppUrl == null || KgoUrlCreator.getBaseUrl == null) {
                                throw new Exception("KgoUrlCreator.init() must be called before calling create()");
                            }
                            // The summary always opens the message center rather than any single
                            // message's url.
                            String url = new MutableUrl("kgo://web/kurogo_message_center",
                                    KgoUrlCreator.getAppUrl, KgoUrlCreator.getBaseUrl).getUrl();
                            intent.putExtra("url", url);
                            intent.getStringExtra("url");

                            PendingIntent pIntent = PendingIntent.getActivity(
                                    this,
                                    notificationId,
                                    intent,
                                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
                            );

                            NotificationCompat.Builder summaryNotificationBuilder = new NotificationCompat.Builder(KurogoApplication.instance, KurogoApplication.getKurogoUrl());

                            // The summary uses the app name as its title. setGroupSummary with the
                            // same group key "1" makes it the summary for the grouped
                            // notifications.
                            summaryNotificationBuilder.setContentTitle(AppPrefs.getAppName())
                                    .setSmallIcon(R.drawable.notification_icon)
                                    .setContentIntent(pIntent)
                                    .setPriority(Notification.PRIORITY_MAX)
                                    .setAutoCancel(true)
                                    .setGroup("1")
                                    .setGroupSummary(true);

                            try {
                                notificationManager.notify(notificationId, summaryNotificationBuilder.build());
                            } catch (Exception e) {
                                e.toString();
                            }
                        }
                    }
                }

            } else {

                // The sender id becomes the intent action, so only receivers registered for that
                // action see the data.
                Intent intent = new Intent(from);

                if (message.getData().size() > 0) {
                    Map<String, String> msgData = message.getData();
                    if (!msgData.isEmpty()) {
                        // Each data pair is copied into a string extra under the same key.
                        Bundle extras = new Bundle();
                        for (Map.Entry<String, String> entry : msgData.entrySet()) {
                            String key = entry.getKey();
                            extras.putString(key, entry.getValue());
                        }
                        intent.putExtras(extras);
                    }
                }

                AppCompatActivity resumedPage = KurogoApplication.instance.resumedPage;
                // With no resumed page, the broadcast is skipped and the message goes no further.
                if (resumedPage != null) {
                    LocalBroadcastManager.getInstance(resumedPage).sendBroadcast(intent);
                }

            }
        } catch (Exception e) {
            throw sneakyThrow(e);
        }
    }

    @Override
    public void onNewToken(String deviceToken) {
        // The token is stored before channel setup, so it is saved even on versions without
        // channels.
        AppPrefs.putGlobalString("notifications.gcm.token", deviceToken);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            String channelId = KurogoApplication.getKurogoUrl();
            // The channel is created only when absent, so later tokens leave an existing channel's
            // settings untouched.
            if (notificationManager != null &&
                    notificationManager.getNotificationChannel(channelId) == null) {
                CharSequence name = getString(R.string.channel_name);
                // IMPORTANCE_HIGH allows heads-up display; the lines below enable white lights,
                // vibration and a launcher badge.
                int importance = NotificationManager.IMPORTANCE_HIGH;
                NotificationChannel notificationChannel = new NotificationChannel(channelId, name, importance);
                notificationChannel.enableLights(true);
                notificationChannel.setLightColor(Color.WHITE);
                notificationChannel.enableVibration(true);
                notificationChannel.setShowBadge(true);
                notificationManager.createNotificationChannel(notificationChannel);
            }
        }
    }

    // Rethrows any throwable without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is unchecked and erased, so the throwable leaves as it is. The
        // RuntimeException return type lets callers write throw sneakyThrow(e) so the compiler
        // sees the path end.
        throw (T) thrown;
    }
}
