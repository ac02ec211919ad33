/*
 * Answers a page query about what a plugin supports. The link path and requested version are
 * resolved to a ModuleMenuItem through DeepLinkRouter, and the static supportedCapabilities method
 * of that item's activity class is called by reflection. The returned map goes to the page
 * callback as a JSON object. An unknown plugin yields a 404 DetailedError, and a missing, failing
 * or non-map result yields an empty object.
 */
package app.webbridge;

import android.util.Log;

import app.config.DeepLinkRouter;
import app.error.DetailedError;
import app.module.ModuleMenuItem;
import app.links.MutableLink;
import app.util.VersionUtils;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import welbemex.kurogo.activity.ModuleActivity;

import org.json.JSONException;
import org.json.JSONObject;

public class CapabilitiesHandler extends BridgeHandler {
    public static final String TAG = "h";

    public CapabilitiesHandler(MutableLink bridge, ModuleActivity activity) {
        super(bridge, activity);
    }

    @Override
    public void execute() {
        ModuleActivity activity = activityRef.get();
        if (activity == null) {
            Log.w(TAG, "chrome client activity reference is null");
            return;
        }

        // The version defaults to "1". When _kgourl_version appears more than once, the last value
        // wins, so values [1, 2] give "2".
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
            activity.sendNativeApiCallback(callbackId, null,
                    new DetailedError(404, "Plugin not found", ""));
            return;
        }

        Map<String, Object> capabilities;
        try {
            Method method = item.activityClass.getMethod("supportedCapabilities");
            // Invoking with a null receiver works only for a static method. An instance method
            // throws, as does a missing one, and both land in the catch that yields an empty map.
            Object value = method.invoke(null);
            if (value instanceof Map) {
                //noinspection unchecked
                capabilities = (Map<String, Object>) value;
            } else {
                capabilities = null;
            }
        } catch (Exception e) {
            capabilities = new HashMap<>();
        }

        if (capabilities == null) {
            capabilities = new HashMap<>();
        }

        JSONObject capabilityValue= new JSONObject();
        // Entries are put one at a time, so a value JSONObject rejects, such as a NaN or infinite
        // double, becomes JSON null instead of losing the whole result.
        for (Map.Entry<String, Object> entry : capabilities.entrySet()) {
            try {
                capabilityValue.put(entry.getKey(), entry.getValue());
            } catch (JSONException e) {
                try {
                    capabilityValue.put(entry.getKey(), JSONObject.NULL);
                } catch (JSONException e1) {
                    e1.printStackTrace();
                }
                Log.e(TAG, "Capability structure is not valid for key: " + entry.getKey());
            }
        }

        activity.sendNativeApiCallback(callbackId, capabilityValue, null);
    }
}
