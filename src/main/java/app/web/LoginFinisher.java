/*
 * Runnable posted to the UI thread after a login action succeeds: it turns the loading indicator
 * on and tags the view with the confirm_credential_msg key, so LoginWebViewClient keeps the
 * indicator on when the returning page finishes.
 */
package app.web;

import android.webkit.WebView;

import edu.mbl.m.R;

import welbemex.kurogo.activity.ModuleActivity;

public class LoginFinisher implements Runnable {
    public final ModuleActivity activity;
    public final WebView view;

    public LoginFinisher(LoginWebViewClient client, ModuleActivity activity, WebView view) {
        this.activity = activity;
        this.view = view;
    }

    @Override
    public void run() {
        activity.setLoadingIndicator(true);
        // tag the returning page so it won't dismiss loading
        view.setTag(R.string.confirm_credential_msg, true);
    }
}
