/*
 * Launches a plugin activity resolved from the link path and version through DeepLinkRouter, then
 * relays what it returns to the page callback. The intent carries webbridge.plugin.did_invoke and
 * is started through startActivityWithCallback, so onResult receives the outcome. onResult parses
 * the webbridge.plugin.result_data string extra as a JSON object.
 */
package app.webbridge;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import edu.mbl.m.R;

import app.config.DeepLinkRouter;
import app.error.DetailedError;
import app.links.MutableLink;
import app.module.ModuleMenuItem;
import app.util.VersionUtils;

import java.util.List;

import welbemex.kurogo.activity.ModuleActivity;

import org.json.JSONException;
import org.json.JSONObject;

public class PluginHandler extends BridgeHandler {

    public static final String TAG = "i";

    public PluginHandler(MutableLink bridge, ModuleActivity activity) {
        super(bridge, activity);
    }

    @Override
    public void execute() {
        ModuleActivity activity = activityRef.get();
        if (activity == null) {
            Log.w(TAG, "chrome client activity reference is null");
            return;
        }

        // The version defaults to "1", and the last _kgourl_version value wins when the parameter
        // repeats.
        String version = "1";
        if (params.containsKey("_kgourl_version")) {
            List<String> versionValues = params.get("_kgourl_version");
            if (versionValues != null && !versionValues.isEmpty()) {
                version = versionValues.get(versionValues.size() - 1);
            }
        }

        String strippedPath = VersionUtils.trimBothEnds(path, "/");

        ModuleMenuItem item = (ModuleMenuItem) DeepLinkRouter.findHandler(strippedPath, version);
        if (item == null) {
            // An unknown plugin is routed through onResult with code 404. That sends a
            // DetailedError carrying 404 and the generic bridge error text.
            onResult(404, null);
            return;
        }

        Intent intent = new Intent(activity, item.activityClass);
        intent.setFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
        intent.putExtra("webbridge.plugin.did_invoke", true);

        activity.startActivityWithCallback(intent, this, 999);
    }

    @Override
    public void onResult(int resultCode, Intent data) {
        ModuleActivity activity = activityRef.get();
        if (activity == null) {
            Log.w(TAG, "plugin return not processed");
            return;
        }

        // Only RESULT_CANCELED sends an empty callback. An OK result without data, extras or result
        // data is reported as an error with code -1, the value of RESULT_OK.
        if (resultCode != Activity.RESULT_OK || data == null || data.getExtras() == null
                || data.getStringExtra("webbridge.plugin.result_data") == null) {
            if (resultCode != Activity.RESULT_CANCELED) {
                Log.w(TAG, "Result is not ok, return code: " + resultCode);
                DetailedError error = new DetailedError(resultCode, activity.getString(R.string
                        .error_webbridge), null);
                activity.sendNativeApiCallback(callbackId, null, error);
            } else {
                activity.sendNativeApiCallback(callbackId, null, null);
            }
        } else {
            try {
                // The result string must parse as a JSON object. A parse failure is only printed,
                // and the page receives no callback.
                JSONObject jsonResult = new JSONObject(data.getStringExtra("webbridge.plugin.result_data"));
                activity.sendNativeApiCallback(callbackId, jsonResult, null);
            } catch (JSONException e) {
                e.printStackTrace();
                // don't do anything here for now.
            }
        }
    }
}
