package app.notification;

import android.text.TextUtils;

import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

import welbemex.kurogo.application.KurogoApplication;

public class NotificationFilter {

    /**
     * Returns true if this message should be displayed, false if not.
     */
    public static boolean isAppNotification(RemoteMessage message) {
        // A message counts only when it comes from the configured GCM sender and carries a
        // non-empty "title". A null message gives false.
        if (message == null) {
            return false;
        }
        String sender = message.getFrom();
        boolean hasAlert = false;
        // app notifications contain a title attribute
        Map<String,String> data = message.getData();
        if (KurogoApplication.getGcmSenderId().equals(sender)) {
            String title = data.get("title");
            hasAlert = !TextUtils.isEmpty(title);
        }

        return hasAlert;
    }

}
