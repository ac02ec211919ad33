/*
 * Shows a list of choices taken from the string array stored under this class's TAG in the
 * arguments, with an optional title and message. Tapping an item sends its position as a "button"
 * value to the hosting ModuleActivity's native API callback, using the "statusCallback" argument
 * as the callback id, and then closes the dialog.
 */
package app.browser;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDialogFragment;
import androidx.fragment.app.FragmentActivity;

import edu.mbl.m.R;

import welbemex.kurogo.activity.ModuleActivity;
import welbemex.kurogo.application.KurogoApplication;

import org.json.JSONException;
import org.json.JSONObject;

public class SimpleChoiceDialog extends AppCompatDialogFragment implements AdapterView.OnItemClickListener {
    public static final String TAG = SimpleChoiceDialog.class.getSimpleName();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        setStyle(STYLE_NORMAL, R.style.AppTheme);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        super.onCreateDialog(savedInstanceState); /* noop */

        Bundle args = getArguments();

        LayoutInflater inflater = LayoutInflater.from(getContext());
        View content = inflater.inflate(R.layout.fragment_simple_dialog, null, false);

        ListView choicesList = content.findViewById(R.id.dlg_choices);

        /* page context, falling back to the resumed page
         */
        FragmentActivity ctx = getActivity();
        if (ctx == null) {
            // When the fragment is detached, the builder falls back to the application's resumed
            // page.
            ctx = KurogoApplication.instance.resumedPage;
        }

        if (args != null) {
            // Without arguments no adapter is set and the list stays empty.
            ChoiceAdapter choiceAdapter = new ChoiceAdapter(getContext(), android.R.layout.simple_selectable_list_item,
                    args.getStringArray(TAG));
            choicesList.setAdapter(choiceAdapter);
        }

        String title = null;
        String message = null;
        if (args != null) {
             title = args.getString("title");
             message = args.getString("message");
        }
        choicesList.setOnItemClickListener(this);

        /* title, message, cancelable and view are set on the builder
         */
        if (title != null) {
            // Both branches build the same dialog except for the title; the message may be null in
            // either.
            AlertDialog.Builder builder = new AlertDialog.Builder(ctx);

            builder.setTitle(title);
            builder.setMessage(message);
            builder.setCancelable(true);
            builder.setView(content);

            return builder.create();

        } else {
            AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
            builder.setMessage(message);
            builder.setCancelable(true);
            builder.setView(content);

            return builder.create();
        }
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int which, long id) {
        // Example: tapping the third item sends {"button": 2}.
        JSONObject response = new JSONObject();
        try {
            response.put("button", which);
            FragmentActivity activity = getActivity();
            // Without arguments nothing is sent but the dialog still closes; a missing
            // "statusCallback" key reads as 0, because Bundle.getInt defaults to 0. The cast
            // assumes the host is a ModuleActivity.
            if (activity != null && getArguments() != null) {
                ((ModuleActivity) activity).sendNativeApiCallback(getArguments().getInt("statusCallback"), response, null);
            }
            dismiss();

        } catch (JSONException ignore) {
        }
    }


    /* list adapter
     */

    public class ChoiceAdapter extends ArrayAdapter<String> {

        /**
         * Adds nothing to ArrayAdapter; each choice is shown as one row of the given layout.
         */
        public ChoiceAdapter(Context ctx, int resId, String[] items) {
            super(ctx, resId, items);
        }
    }

}
