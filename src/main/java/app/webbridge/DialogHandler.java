/*
 * Shows a native dialog for the /alert and /action bridge paths and reports the chosen button to
 * the page callback. With two or more other buttons and a message, it hands the labels to a
 * SimpleChoiceDialog fragment. Otherwise it builds an AlertDialog whose buttons use
 * DialogButtonListener or an inline listener. Any other path is only logged.
 */
package app.webbridge;

import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import androidx.appcompat.app.AlertDialog;

import app.browser.SimpleChoiceDialog;
import app.links.MutableLink;
import app.util.DialogUtils;

import welbemex.kurogo.activity.ModuleActivity;

import org.json.JSONException;
import org.json.JSONObject;

public class DialogHandler extends BridgeHandler {

    public static final String TAG = "d";

    public DialogHandler(MutableLink bridge, ModuleActivity activity) {
        super(bridge, activity);
    }

    @Override
    public void execute() {
        ModuleActivity activity = activityRef.get();
        if (activity == null) {
            Log.w(TAG, "chrome client activity reference is null");
            return;
        }
        if (path.equals("/alert") || path.equals("/action")) {
            String cancelButtonLabel;
            String otherButtonLabels;
            String[] buttons = null;

            // An empty or missing cancelButtonTitle falls back to the platform Cancel label, so
            // both dialog forms get a cancel entry.
            if (!TextUtils.isEmpty(bridge.getParam("cancelButtonTitle"))) {
                cancelButtonLabel = bridge.getParam("cancelButtonTitle");
            } else {
                cancelButtonLabel = activity.getString(android.R.string.cancel);
            }

            String title = bridge.getParam("title");
            String message = bridge.getParam("message");
            int destructiveButtonIndex = -1;
            int buttonsCount = -1;

            // The titles are split on commas without trimming, so "Yes, No" gives "Yes" and " No".
            // When the parameter is empty, buttons stays null and buttonsCount stays -1.
            otherButtonLabels = bridge.getParam("otherButtonTitles");
            if (!TextUtils.isEmpty(otherButtonLabels)) {
                buttons = otherButtonLabels.split(",");
            }

            if (buttons != null && buttons.length > 0) {
                buttonsCount = buttons.length;
            }

            // For example, otherButtonTitles "A,B" with a message gives the options [A, B,
            // Cancel], with the cancel label always last.
            if (buttonsCount > 1 && !TextUtils.isEmpty(message)) {
                // show an action dialog
                String[] dialogOptions = new String[buttonsCount + 1];
                for (int i = 0; i < buttons.length; i++) {
                    dialogOptions[i] = buttons[i];
                }
                dialogOptions[dialogOptions.length - 1] = cancelButtonLabel;

                SimpleChoiceDialog dialog = new SimpleChoiceDialog();
                Bundle args = new Bundle();
                if (!TextUtils.isEmpty(title)) {
                    args.putString("title", title);
                }
                args.putString("message", message);
                args.putStringArray(SimpleChoiceDialog.TAG, dialogOptions);
                // Only the callback id is handed over, not this handler, so any answer from this
                // form is sent by SimpleChoiceDialog's own code.
                args.putInt("statusCallback", callbackId);
                dialog.setArguments(args);
                dialog.show(activity.getSupportFragmentManager(), SimpleChoiceDialog.TAG);

            } else {
                // The alert form covers zero or one other button, and also several buttons when
                // there is no message.
                AlertDialog.Builder dialogBuilder = DialogUtils.buildAlert(activity, title, message);
                DialogInterface.OnClickListener cancelClickListener =
                        new DialogButtonListener(this, "button", cancelButtonLabel, activity);
                dialogBuilder.setNegativeButton(cancelButtonLabel, cancelClickListener);

                // The destructive button is the positive button. A single other button takes that
                // same button only when no destructive title exists, and otherwise moves to the
                // neutral button.
                if (!TextUtils.isEmpty(bridge.getParam("destructiveButtonTitle"))) {
                    destructiveButtonIndex = 0;
                    String label = bridge.getParam("destructiveButtonTitle");
                    String code = "destructive";
                    DialogInterface.OnClickListener onClickListener =
                            new DialogButtonListener(this, "button", code, activity);
                    dialogBuilder.setPositiveButton(label, onClickListener);
                }

                // Several buttons without a message become a list. A tap reports its index as a
                // number, such as 1 for the second label, while the fixed buttons report strings.
                if (buttonsCount > 1) {
                    DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            try {
                                JSONObject buttonOb = new JSONObject();
                                buttonOb.put("button", which);
                                activity.sendNativeApiCallback(callbackId, buttonOb, null);
                                dialog.dismiss();
                            } catch (JSONException e) {
                                // can't do anything
                            }
                        }
                    };
                    dialogBuilder.setItems(buttons, onClickListener);
                } else if (buttonsCount == 1) {
                    if (destructiveButtonIndex == -1) {
                        String label = buttons[0];
                        // The single other button reports the string "0", whether it sits on the
                        // positive or the neutral button.
                        String code = "0";
                        DialogInterface.OnClickListener onClickListener =
                                new DialogButtonListener(this, "button", code, activity);
                        dialogBuilder.setPositiveButton(label, onClickListener);
                    } else {
                        String label = buttons[0];
                        String code = "0";
                        DialogInterface.OnClickListener onClickListener =
                                new DialogButtonListener(this, "button", code, activity);
                        dialogBuilder.setNeutralButton(label, onClickListener);
                    }
                }

                dialogBuilder.create().show();
            }
        } else {
            // No callback is sent on this branch, so the page gets no answer for an unknown path.
            Log.e(TAG, "bad parameters for dialog webbridge: " + path);
        }
    }

}
