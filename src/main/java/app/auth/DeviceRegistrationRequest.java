/*
 * Registers or unregisters this device for push messages with the site's messaging module. The
 * constructor gathers platform, push token, package name and any stored device id and pass key as
 * query parameters. It marks the request not ready when the module id or push token is missing;
 * for a missing token it asks Firebase for one and, on success, stores it and enqueues a fresh
 * register request. enqueue checks the ready flag and the stored values that each action needs
 * before deferring to BaseRequest. handle stores the device id and pass key from a register reply,
 * or clears the module id after an empty unregister reply.
 */
package app.auth;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Log;

import app.config.AppPrefs;
import app.registration.RegistrationState;
import app.location.theme.SiteManager;
import com.fasterxml.jackson.databind.JsonNode;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.FirebaseApp;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;
import welbemex.kurogo.application.KurogoApplication;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class DeviceRegistrationRequest
        extends BaseRequest
        implements ResponseParser.ResponseHandler {
    public static final String TAG = "q";

    public String action;

    /**
     * Set to false only in the constructor; a request that is not ready makes enqueue return
     * without sending.
     */
    public boolean ready = true;

    public DeviceRegistrationRequest(Context context, String action) {
        super(SiteManager.getMessagingModuleId(), action);

        this.action = action;

        // Each key maps to its own one-element list, so a new list is made for every key instead
        // of reusing one.
        HashMap<String, List<String>> params = new HashMap<>();
        ArrayList<String> values = new ArrayList<>();

        values.add("android");
        params.put("platform", values);

        // Token and app id are sent only for "register"; "unregister" identifies the device
        // through device id and pass key alone.
        if (this.action.equals("register")) {
            values = new ArrayList<>();
            // Adds null when no token is stored yet; the readiness check below then marks the
            // request not ready.
            values.add(AppPrefs.getGlobalString("notifications.gcm.token", null));
            params.put("device_token", values);

            values = new ArrayList<>();
            values.add(context.getPackageName());
            params.put("app_id", values);
        }

        String pushId = AppPrefs.getGlobalString("notifications.device_id", null);
        if (!TextUtils.isEmpty(pushId)) {
            values = new ArrayList<>();
            values.add(pushId);
            params.put("device_id", values);
        }
        String passKey = AppPrefs.getGlobalString("notifications.pass_key", null);
        if (!TextUtils.isEmpty(passKey)) {
            values = new ArrayList<>();
            values.add(passKey);
            params.put("pass_key", values);
        }

        // Parameters are set before the readiness check, so getUrl reflects them even for a
        // request that will not be sent.
        urlBuilder.setParams(params);

        if (SiteManager.getMessagingModuleId() == null) {
            ready = false;
        } else if (AppPrefs.getGlobalString("notifications.gcm.token", null) == null) {
            ready = false;

            // fetch a push token first; registration is retried once it arrives
            final KurogoApplication application = KurogoApplication.instance;
            if (application != null) {
                FirebaseApp firebaseApp = application.firebaseApp;
                if (firebaseApp != null) {
                    FirebaseInstanceId fbIid = FirebaseInstanceId.getInstance(firebaseApp);

                    if (fbIid != null) {
                        final Activity resumedPage = application.resumedPage;
                        if (resumedPage != null) {
                            // Only runs while some page is resumed; with none, no token is fetched
                            // and no retry happens. A listener bound to an activity this way is
                            // removed when that activity stops.
                            fbIid.getInstanceId()
                                    .addOnSuccessListener(resumedPage, new OnSuccessListener<InstanceIdResult>() {
                                        @Override
                                        public void onSuccess(InstanceIdResult result) {
                                            String token = result.getToken();

                                            AppPrefs.putGlobalString("notifications.gcm.token", token);
                                            // The new request reads the token stored just above,
                                            // so it passes the token check as long as a module id
                                            // is still set.
                                            new DeviceRegistrationRequest(
                                                    application,
                                                    "register").enqueue();
                                        }
                                    });
                        }
                    }
                }
            }
        }
    }

    @Override
    public boolean handle(JsonNode node) {
        // Any action other than "register" or "unregister" returns false without changing state.
        switch (this.action) {
            case "register": {
                String pushId = null;
                JsonNode tempNode = node.get("device_id");
                if (tempNode != null && !tempNode.isNull()) {
                    pushId = tempNode.asText();
                }

                String passKey = null;
                tempNode = node.get("pass_key");
                if (tempNode != null && !tempNode.isNull()) {
                    passKey = tempNode.asText();
                }

                // The whole reply is saved as session data and the state is set to 2 on every
                // register reply, even one that lacks a device id or pass key.
                RegistrationState registrationState = KurogoApplication.instance.registrationState;
                String jsonResponse = node.toString();
                SharedPreferences.Editor editor = registrationState.getSharedPreferences().edit();
                editor.putString("communicateSessionData", jsonResponse);
                editor.apply();
                registrationState.setState(2);

                // Both values must be present. For example, a device_id with a JSON-null pass_key
                // gives false and leaves the stored values as they were.
                boolean registered = (pushId != null && passKey != null);

                if (registered) {
                    AppPrefs.putGlobalString("notifications.device_id", pushId);
                    AppPrefs.putGlobalString("notifications.pass_key", passKey);
                } else {
                    Log.e(TAG, "Error with Firebase device ID ("
                            + (pushId == null) + ") or pass key ("
                            + (passKey == null) + ")");
                }

                return registered;
            }
            case "unregister":
                // Success means the reply node has no fields, for example {}; only then is the
                // messaging module id preference removed.
                boolean success = node.size() == 0;
                if (success) {
                    SiteManager.removePreference("MessagingModuleId");
                }

                return success;
            default:
                return false;
        }
    }

    @Override
    public void enqueue() {
        if (!ready) return;

        // Checked again at send time from stored values; any other action goes straight to
        // BaseRequest.
        switch (this.action) {
            case "register":
                if (AppPrefs.getGlobalString("notifications.gcm.token", null) == null
                        || SiteManager.getMessagingModuleId() == null) {
                    return;
                }
                break;
            case "unregister":
                if (SiteManager.getMessagingModuleId() == null
                        || AppPrefs.getGlobalString("notifications.device_id", null) == null
                        || AppPrefs.getGlobalString("notifications.pass_key", null) == null) {
                    Log.w(TAG, "dropping unregister request");
                    return;
                }
                break;
        }

        super.enqueue();
    }
}
