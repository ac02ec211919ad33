/*
 * Answers a native API call with no supported bridge by sending an error back under the inherited
 * callbackId, with no result value.
 */
package app.webbridge;

import android.content.res.Resources;
import android.util.Log;

import edu.mbl.m.R;

import app.error.ClientError;
import app.links.MutableLink;

import welbemex.kurogo.activity.ModuleActivity;

public class UnsupportedBridgeHandler extends BridgeHandler {
    public static final String TAG = "k";

    public UnsupportedBridgeHandler(MutableLink bridge, ModuleActivity activity) {
        super(bridge, activity);
    }

    @Override
    public void execute() {
        ModuleActivity activity = activityRef.get();
        if (activity == null) {
            Log.w(TAG, "chrome client activity reference is null");
            return;
        }
        Resources resources = activity.getResources();
        // The detail message is a resource format string with the bridge link's text substituted
        // in.
        String errorDescription = String.format(resources.getString(R.string.error_unsupported_bridge_detail), bridge.toString());
        ClientError error = new ClientError(0, resources.getString(R.string.error_unsupported_bridge), errorDescription);

        // report the unsupported bridge back to the web app as an error
        activity.sendNativeApiCallback(callbackId, null, error);
    }
}
