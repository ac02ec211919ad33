/*
 * Button listener that sends the dialog handler's page callback a JSON object with one key/value
 * pair, such as {"button": "destructive"}, then dismisses the dialog. DialogHandler creates one
 * for each fixed button, with the label or code to report.
 */
package app.webbridge;

import android.content.DialogInterface;

import welbemex.kurogo.activity.ModuleActivity;

import org.json.JSONException;
import org.json.JSONObject;

public class DialogButtonListener implements DialogInterface.OnClickListener {
    public final DialogHandler dialogHandler;
    public final String key;
    public final String value;
    public final ModuleActivity activity;

    public DialogButtonListener(DialogHandler handler, String key, String value, ModuleActivity activity) {
        this.dialogHandler = handler;
        this.key = key;
        this.value = value;
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        try {
            JSONObject buttonOb = new JSONObject();
            buttonOb.put(key, value);
            activity.sendNativeApiCallback(dialogHandler.callbackId, buttonOb, null);
            // Dismissal follows the callback, so a JSONException skips both and leaves the dialog
            // open.
            dialog.dismiss();
        } catch (JSONException e) {
            // can't do anything
        }
    }
}
