/*
 * Opens the system share chooser with a plain-text ACTION_SEND intent whose subject, title and
 * text come from the JSON in the _nativeAPI parameter. The chooser is started with plain
 * startActivity, so execute sends no page callback and nothing is routed back from the chooser.
 * onResult only flags the toolbar for a refresh.
 */
package app.webbridge;

import android.content.Intent;
import android.util.Log;

import edu.mbl.m.R;

import app.links.MutableLink;

import welbemex.kurogo.activity.ModuleActivity;

import org.json.JSONException;
import org.json.JSONObject;

public class ShareHandler extends BridgeHandler {

    public static final String TAG = "j";

    public ShareHandler(MutableLink bridge, ModuleActivity activity) {
        super(bridge, activity);
    }

    @Override
    public void execute() {
        final ModuleActivity activity = activityRef.get();
        if (activity == null) {
            Log.w(TAG, "web bridge activity reference is null");
            return;
        }

        JSONObject paramObj = null;
        try {
            String apiParam = bridge.getParam("_nativeAPI");
            // Malformed JSON in _nativeAPI leaves paramObj null, and execute then returns without
            // showing anything.
            paramObj = new JSONObject(apiParam);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        if (paramObj == null) {
            return;
        }

        Intent intent = new Intent(android.content.Intent.ACTION_SEND);
        intent.setType("text/plain");

        // isNull is true for absent keys and for JSON null, so only a present value is used. A
        // number is taken in its string form by optString.
        if (!paramObj.isNull("shareTitle") && paramObj.optString("shareTitle", null) != null) {
            String subject = paramObj.optString("shareTitle", null);
            intent.putExtra(Intent.EXTRA_SUBJECT, subject);
            intent.putExtra(Intent.EXTRA_TITLE, subject);
        }
        if (!paramObj.isNull("shareURL") && paramObj.optString("shareURL", null) != null) {
            String text = paramObj.optString("shareURL", null);
            intent.putExtra(Intent.EXTRA_TEXT, text);
        }
        // The chooser heading is the title parameter if present, otherwise the app's
        // share_dialog_title string.
        String title = bridge.getParam("title") != null ? bridge.getParam("title") : activity.getResources().getString(R.string.share_dialog_title);
        activity.startActivity(Intent.createChooser(intent, title));
    }

    @Override
    public void onResult(int resultCode, Intent data) {
        final ModuleActivity activity = activityRef.get();
        if (activity == null) {
            Log.w(TAG, "chrome client activity reference is null");
            return;
        }

        // flag the toolbar for a refresh
        activity.getToolbar().setTag(R.string.refresh, true);
    }
}
