/*
 * Shows a dialog that asks for an HTTP basic auth username and password, using the "host" and
 * "realm" arguments to build its title and message. Each button reports the outcome through
 * AuthHandler.loginFromDialog with the stored callback. Cancel and blank input pass null
 * credentials, while OK with both fields filled passes the activity, username and password. When
 * the dialog is dismissed, it clears the activity's loading indicator and resumes the current web
 * view fragment. The host activity must be a ModuleActivity, and callback should be set before the
 * dialog is shown.
 */
package app.browser;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDialogFragment;

import edu.mbl.m.R;

import app.auth.AuthHandler;
import app.util.DialogUtils;
import welbemex.kurogo.activity.ModuleActivity;

public class BasicAuthDialog extends AppCompatDialogFragment {

	/**
	 * Handed unchanged to every loginFromDialog call from both buttons, so a null here is passed
	 * on as null.
	 */
	public AuthHandler.AuthRequest callback;
	
	public static final String TAG = BasicAuthDialog.class.getSimpleName();
	
	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setHasOptionsMenu(true);
		setStyle(STYLE_NORMAL, getTheme());
	}

	@Override
	public Dialog onCreateDialog(final Bundle savedInstanceState) {
		super.onCreateDialog(savedInstanceState);

		// Arguments must be set before the dialog is built, because the getString calls below
		// dereference this bundle without a null check.
		Bundle args = getArguments();

		// basic auth realm name may be null or empty
		final String host = args.getString("host");
		final String realm = args.containsKey("realm") ? args.getString("realm") : null;
		// dialog message, naming the host when one is given
		String message = TextUtils.isEmpty(host) ? getString(R.string.credentials)
					 : getString(R.string.append_credentials) +  " " + host;
		
		AlertDialog.Builder ab = new AlertDialog.Builder(getContext());
		
		// With a realm, it becomes the title and the message sits beneath it; without one, the
		// dialog has only the message.
		if (!TextUtils.isEmpty(realm)) {
			ab.setTitle(realm);
			ab.setMessage(message);
		} else {
			ab.setMessage(message);
		}
		
		final View view = LayoutInflater.from(getContext()).inflate(R.layout.basic_auth_form, null);
        
        ab.setView(view);

        // The cast throws ClassCastException while building the dialog if the fragment is hosted
        // by any other activity type.
        final ModuleActivity activity = ((ModuleActivity)getActivity());

        ab.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialog, final int whichButton) {
            	// The fragment in content_frame is resumed only when it is attached and already
            	// has a webView; the login is then declined by passing nulls.
            	WebViewFragment webViewFragment = (WebViewFragment)activity.getSupportFragmentManager().findFragmentById(R.id.content_frame);
	    		
				if (webViewFragment != null && (webViewFragment.isInLayout() || webViewFragment.isAdded()) 
						&& webViewFragment.webView != null) {
					webViewFragment.onResume();
				}
            	AuthHandler.loginFromDialog(null, null, null, callback);
            	
            	dismiss();
            }
        });

        ab.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialog, final int whichButton) {
                String username = ((EditText) view.findViewById(R.id.basic_auth_username_text)).getText().toString().trim();
                String password = ((EditText) view.findViewById(R.id.basic_auth_password_text)).getText().toString().trim();
                // Login is attempted only when both trimmed values are non-empty; otherwise a toast
                // is shown and the request is answered as on cancel, since the dialog still closes.
                if (TextUtils.isEmpty(username) || TextUtils.isEmpty(password)) {
                	DialogUtils.showToast(getString(R.string.credentials), Toast.LENGTH_SHORT);
                	AuthHandler.loginFromDialog(null, null, null, callback);
                } else {

                	// This is the only path that passes a non-null activity and real credentials
                	// to AuthHandler.
                	AuthHandler.loginFromDialog(activity, username, password, callback);
                	dismiss();
                }
            }
        });

        return ab.create();
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		super.onDismiss(dialog);
		
		ModuleActivity activity = (ModuleActivity)getActivity();
		// Skipped when the fragment is detached or the activity is finishing, so no UI is touched
		// on a closing screen.
		if (activity != null && !activity.isFinishing()) {
			activity.setLoadingIndicator(false);
			WebViewFragment webViewFragment = activity.getCurrentFragment();
			if (webViewFragment != null && webViewFragment.isAdded()) {
				webViewFragment.onResume();
			}
		}
	}
}
