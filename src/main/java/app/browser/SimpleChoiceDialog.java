package app.browser;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.appcompat.app.AlertController;

import edu.mbl.m.R;

import welbemex.kurogo.activity.ModuleActivity;
import welbemex.kurogo.application.KurogoApplication;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Lists the strings stored under TAG in the arguments. A tap reports the chosen index through the
 * native API callback id stored as "statusCallback".
 */
public class SimpleChoiceDialog extends d.b.c.s implements AdapterView.OnItemClickListener {
    public static final String TAG = SimpleChoiceDialog.class.getSimpleName();

    @Override
    public void G(Bundle savedInstanceState) {
        super.G(savedInstanceState);
        i0(true);
        l0(STYLE_NORMAL, R.style.AppTheme);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        super.onCreateDialog(savedInstanceState); /* noop */

        Bundle args = j;

        LayoutInflater inflater = LayoutInflater.from(k());
        View content = inflater.inflate(R.layout.fragment_simple_dialog, null, false);

        ListView choicesList = content.findViewById(R.id.dlg_choices);

        /* page context, falling back to the resumed page
         */
        d.p.a.e_2 ctx = g();
        // When detached, the dialog is built on the resumed page instead.
        if (ctx == null) {
            ctx = KurogoApplication.instance.resumedPage;
        }

        // Without arguments the list stays empty and title and message are null.
        if (args != null) {
            ChoiceAdapter choiceAdapter = new ChoiceAdapter(k(), android.R.layout.simple_selectable_list_item,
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

        /* title, message, cancelable and view are set on the builder's params
         */
        if (title != null) {
            d.b.c.i_2.a builder = new d.b.c.i_2.a(ctx);

            AlertController.b params = builder.a;
            params.e = title;
            params.g = message;
            params.n = true;
            params.t = content;

            return builder.a();

        } else {
            d.b.c.i_2.a builder = new d.b.c.i_2.a(ctx);
            AlertController.b params = builder.a;
            params.g = message;
            params.n = true;
            params.t = content;

            return builder.a();
        }
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int which, long l) {
        JSONObject response = new JSONObject();
        try {
            // The value is the zero-based position in the list.
            response.put("button", which);
            d.p.a.e_2 activity = g();
            // Without an activity or arguments no callback is sent, but the dialog still closes.
            if (activity != null && j != null) {
                ((ModuleActivity) activity).sendNativeApiCallback(j.getInt("statusCallback"), response, null);
            }
            j0(false, false);

        } catch (JSONException ignore) {
        }
    }


    /* list adapter
     */

    public class ChoiceAdapter extends ArrayAdapter<String> {

        public ChoiceAdapter(Context ctx, int resId, String[] items) {
            super(ctx, resId, items);
        }
    }

}
