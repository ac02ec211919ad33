/*
 * Opens the system contact insert screen prefilled from bridge parameters. It is started through
 * startActivityWithCallback with this handler, so the activity routes the outcome to onResult.
 * There, only RESULT_OK sends {"added": true} to the page callback.
 */
package app.webbridge;

import android.app.Activity;
import android.content.Intent;
import android.provider.ContactsContract;
import android.util.Log;

import app.links.MutableLink;
import welbemex.kurogo.activity.ModuleActivity;

import org.json.JSONException;
import org.json.JSONObject;

public class ContactHandler extends BridgeHandler {

    public static final String TAG = "c";

    public ContactHandler(MutableLink bridge, ModuleActivity activity) {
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
        intent.setType("vnd.android.cursor.dir/contact");
        // A name parameter takes precedence. Otherwise firstname and lastname are joined by one
        // space, so "First" and "Last" give "First Last". Either one alone is used as it is, and
        // with neither the NAME extra is put as null.
        if (bridge.hasParam("name")) {
            intent.putExtra(ContactsContract.Intents.Insert.NAME, bridge.getParam("name"));
        } else {
            String firstName = bridge.getParam("firstname");
            String lastName = bridge.getParam("lastname");
            if (firstName != null) {
                if (lastName != null) {
                    intent.putExtra(ContactsContract.Intents.Insert.NAME, firstName + " " + lastName);
                } else {
                    intent.putExtra(ContactsContract.Intents.Insert.NAME, firstName);
                }
            } else {
                intent.putExtra(ContactsContract.Intents.Insert.NAME, lastName);
            }
        }
        if (bridge.hasParam("email")) {
            intent.putExtra(ContactsContract.Intents.Insert.EMAIL, bridge.getParam("email"));
        }
        if (bridge.hasParam("phone")) {
            intent.putExtra(ContactsContract.Intents.Insert.PHONE, bridge.getParam("phone"));
        }
        if (bridge.hasParam("title")) {
            intent.putExtra(ContactsContract.Intents.Insert.JOB_TITLE, bridge.getParam("title"));
        }
        intent.putExtra("finishActivityOnSaveCompleted", true);

        activity.startActivityWithCallback(intent, this, 8);
    }

    @Override
    public void onResult(int resultCode, Intent data) {
        // Cancelled or other result codes send nothing. The weak reference is checked first
        // because the activity may no longer exist when the contacts screen returns.
        if (resultCode == Activity.RESULT_OK && activityRef.get() != null) {
            JSONObject dataObj = new JSONObject();
            try {
                dataObj.put("added", true);
                activityRef.get().sendNativeApiCallback(callbackId, dataObj, null);
            } catch (JSONException e) {
                // can't do anything
            }
        }
    }
}
