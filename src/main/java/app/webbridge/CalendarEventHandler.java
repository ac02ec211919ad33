/*
 * Builds an ACTION_INSERT intent on the calendar events URI and starts it through
 * startActivityWithCallback, passing this handler so the activity routes the outcome to onResult.
 * onResult flags the toolbar for a refresh and, when a result intent comes back, sends {"added":
 * true} to the page callback.
 */
package app.webbridge;

import android.content.Intent;
import android.provider.CalendarContract;
import android.provider.CalendarContract.Events;
import android.util.Log;

import edu.mbl.m.R;

import app.links.MutableLink;
import welbemex.kurogo.activity.ModuleActivity;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This opens the system calendar insert screen prefilled from bridge parameters. Only parameters
 * the link has (hasParam) are copied, except allday.
 */
public class CalendarEventHandler extends BridgeHandler {
    public static final String TAG = "b";

    public CalendarEventHandler(MutableLink bridge, ModuleActivity activity) {
        super(bridge, activity);
    }

    @Override
    public void execute() {
        ModuleActivity activity = activityRef.get();
        if (activity == null) {
            Log.w(TAG, "chrome client activity reference is null");
            return;
        }

        Intent intent = new Intent(Intent.ACTION_INSERT);
        intent.setData(Events.CONTENT_URI);
        // time is shared by the start and end branches, but each branch assigns it before use, so
        // an unparsable end gives 0 rather than reusing the start value.
        long time = 0;

        if (bridge.hasParam("start")) {
            // start and end arrive in seconds and are multiplied to milliseconds for
            // CalendarContract. For example, 1700000000 becomes 1700000000000. Zero, negative or
            // non-numeric values are skipped.
            try {
                time = Long.valueOf(bridge.getParam("start"));
            } catch (NumberFormatException e) {
                time = 0;
            }
            if (time > 0) {
                intent.putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, time * 1000);
            }
        }
        if (bridge.hasParam("end")) {
            try {
                time = Long.valueOf(bridge.getParam("end"));
            } catch (NumberFormatException e) {
                time = 0;
            }
            if (time > 0) {
                intent.putExtra(CalendarContract.EXTRA_EVENT_END_TIME, time * 1000);
            }
        }
        if (bridge.hasParam("location")) {
            intent.putExtra(Events.EVENT_LOCATION, bridge.getParam("location"));
        }
        if (bridge.hasParam("title")) {
            intent.putExtra(Events.TITLE, bridge.getParam("title"));
        }

        // allday is read even when absent, and only the exact strings "true" or "1" set ALL_DAY.
        // "TRUE" or "yes" leave it unset.
        String isAllDay = bridge.getParam("allday");
        if (isAllDay != null && (isAllDay.equals("true") || isAllDay.equals("1"))) {
            intent.putExtra(Events.ALL_DAY, true);
        }

        // Description and url are joined by a blank line. For example, description "Talk" and url
        // "u" give "Talk\n\nu". Either one alone is used as it is, and no DESCRIPTION extra is
        // added when both are missing or empty.
        StringBuilder sb = new StringBuilder(0);
        if (bridge.hasParam("description")) {
            sb.append(bridge.getParam("description"));
        }
        if (bridge.hasParam("url")) {
            if (sb.length() > 0) {
                sb.append("\n\n");
            }
            sb.append(bridge.getParam("url"));
        }
        if (sb.length() > 0) {
            intent.putExtra(Events.DESCRIPTION, sb.toString());
            sb.setLength(0);
        }

        // Passing this handler lets the activity call onResult when the calendar screen returns.
        activity.startActivityWithCallback(intent, this, 88);
    }

    @Override
    public void onResult(int resultCode, Intent data) {
        ModuleActivity activity = activityRef.get();
        if (activity == null) {
            Log.w(TAG, "chrome client activity reference is null");
            return;
        }

        // flag the toolbar for a refresh
        activity.getToolbar().setTag(R.string.refresh, true);
        // The result code is not consulted. A non-null result intent alone triggers the callback,
        // and a null intent sends the page nothing.
        if (data != null) {
            JSONObject dataObj = new JSONObject();
            try {
                dataObj.put("added", true);
                activity.sendNativeApiCallback(callbackId, dataObj, null);
            } catch (JSONException e) {
                // can't do anything
            }
        }
    }
}
