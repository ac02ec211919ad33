package app.browser;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import d.b.c.i_2;
import d.b.c.s;

import edu.mbl.m.R;

import app.auth.AuthHandler;
import app.util.DialogUtils;
import welbemex.kurogo.activity.ModuleActivity;

public class BasicAuthDialog extends s {

	public AuthHandler.AuthRequest callback;
	
	public static final String TAG = BasicAuthDialog.class.getSimpleName();
	
	@Override
	public void G(final Bundle savedInstanceState) {
		super.G(savedInstanceState);

		i0(true);
		l0(0, b0);
	}

	@Override
	public Dialog k0(final Bundle savedInstanceState) {
		super.k0(savedInstanceState);

		Bundle args = j;

		// basic auth realm name may be null or empty
		final String host = args.getString("host");
		// A missing realm key gives null, which is treated the same as an empty realm.
		final String realm = args.containsKey("realm") ? args.getString("realm") : null;
		// dialog message, naming the host when one is given
		String title = TextUtils.isEmpty(host) ? x(R.string.credentials)
					 : x(R.string.append_credentials) +  " " + host;
		
		i_2.a ab = new i_2.a(k());
		
		// Both branches set the same host text; a non-empty realm is set in addition to it.
		if (!TextUtils.isEmpty(realm)) {
			ab.a.e = realm;
			ab.a.g = title;
		} else {
			ab.a.g = title;
		}
		
		final View view = LayoutInflater.from(k()).inflate(R.layout.basic_auth_form, null);
        
        ab.e(view);

        final ModuleActivity activity = ((ModuleActivity)g());

        // Cancel still hands the callback to loginFromDialog, passing null for the activity and
        // both credentials.
        ab.c(android.R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialog, final int whichButton) {
            	String tag = TAG;
            	WebViewFragment webViewFragment = (WebViewFragment)activity.getSupportFragmentManager().b(R.id.content_frame);
	    		
				if (webViewFragment != null && (webViewFragment.r || webViewFragment.C()) 
						&& webViewFragment.webView != null) {
					webViewFragment.O();
				}
            	AuthHandler.loginFromDialog(null, null, null, callback);
            	
            	j0(false, false);
            }
        });

        ab.d(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialog, final int whichButton) {
                // Both fields are trimmed, so leading or trailing spaces in a password are
                // dropped.
                String username = ((EditText) view.findViewById(R.id.basic_auth_username_text)).getText().toString().trim();
                String password = ((EditText) view.findViewById(R.id.basic_auth_password_text)).getText().toString().trim();
                // Login is attempted only when both trimmed values are non-empty; otherwise only a
                // toast is shown.
                if (TextUtils.isEmpty(username) || TextUtils.isEmpty(password)) {
                	DialogUtils.showToast(x(R.string.credentials), Toast.LENGTH_SHORT);
                } else {

                	AuthHandler.loginFromDialog(activity, username, password, callback);
                	j0(false, false);
                }
            }
        });

        return ab.a();
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		if(!this.g0) {
			j0(true, true);
		}
		
		// After any dismissal, the loading indicator is cleared, but only while the activity is
		// still alive and not finishing.
		ModuleActivity activity = (ModuleActivity)g();
		if (activity != null && !activity.isFinishing()) {
			activity.setLoadingIndicator(false);
			WebViewFragment webViewFragment = activity.getCurrentFragment();
			if (webViewFragment != null && webViewFragment.C()) {
				webViewFragment.O();
			}
		}
	}
}
