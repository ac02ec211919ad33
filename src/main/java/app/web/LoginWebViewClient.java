/*
 * WebView client for the login page. It routes login return URLs to LoginFragment and turns URLs
 * carrying login parameters into LoginCallback requests instead of WebView loads. Base navigation
 * checks run first, and their result wins. On page finish, the tag left by LoginFinisher decides
 * whether the loading indicator stays on.
 */
package app.web;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;

import edu.mbl.m.R;

import app.auth.LoginCallback;
import app.browser.LoginFragment;
import app.config.AppPrefs;
import app.config.LoginReturn;
import app.fragment.ModuleNavigator;
import app.fragment.PageLoader;
import app.links.MutableUrl;
import app.util.LoginUtils;

import welbemex.kurogo.activity.ModuleActivity;
import welbemex.kurogo.application.KurogoApplication;

public class LoginWebViewClient extends BaseWebViewClient {
    public static final String TAG = LoginWebViewClient.class.getSimpleName();

    public LoginWebViewClient(ModuleActivity activity) {
        super(activity);
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        // The base finish runs first, so httpMethod, handled and the login return URL are already
        // reset.
        super.onPageFinished(view, url);
        ModuleActivity activity = PageLoader.getActiveActivity(activityRef);
        if (activity == null) {
            Log.w(TAG, "activity gone, login finished");
            return;
        }
        // The tag set by LoginFinisher is consumed once; the indicator then stays on for that
        // returning page unless the app is relaunching.
        if (view.getTag(R.string.confirm_credential_msg) != null) {
            view.setTag(R.string.confirm_credential_msg, null);
            // turn off the loader when relaunching
            if (ModuleNavigator.relaunching) {
                activity.setLoadingIndicator(false);
            }
        } else {
            activity.setLoadingIndicator(false);
        }
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        return shouldOverrideUrlLoading(view, request.getUrl().toString());
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        // A true from the base (offline, foreign view, base override) ends handling here.
        if (super.shouldOverrideUrlLoading(view, url)) {
            return true;
        }
        ModuleActivity activity = PageLoader.getActiveActivity(activityRef);
        MutableUrl mutableUrl = createUrl(url);
        // Without a live activity the navigation is cancelled, and the login page does not load
        // it.
        if (activity == null || activity.isFinishing()) {
            Log.e(TAG, "null activity, leaving login fragment");
            return true;
        }
        // login return urls are handed to the login fragment
        if (url.startsWith(LoginReturn.LOGIN_RETURN_URL)) {
            LoginFragment.handleLoginReturn(activity, url);
            return true;
        }
        if (LoginUtils.hasLoginAction(mutableUrl)) {
            if (LoginUtils.isLoginAction(mutableUrl)) {
                ModuleActivity currentActivity = activityRef.get();
                MutableUrl loginUrl = createUrl(url);
                // collect the login parameters of the url
                Bundle extras = new Bundle();
                // Keeps only parameters whose key contains "_kgologin_"; e.g.
                // "?_kgologin_return_api=x&foo=1" yields a bundle holding just
                // _kgologin_return_api.
                for (String key : loginUrl.getParams().keySet()) {
                    loginUrl.getParam(key);
                    if (key.contains("_kgologin_")) {
                        extras.putString(key, loginUrl.getParam(key));
                    }
                }
                // Without the return API key the WebView loads the URL itself; with it the
                // navigation is consumed whether or not the callback succeeds.
                if (!extras.containsKey("_kgologin_return_api")) {
                    return false;
                } else if (LoginCallback.handleLoginAction(
                        ModuleNavigator.isDeviceSecure(currentActivity), currentActivity,
                        extras, AppPrefs.getGlobalPrefs())) {
                    // Called on the UI thread, runOnUiThread runs LoginFinisher at once, so the
                    // tag is set before the asynchronous load whose finish reads it.
                    currentActivity.runOnUiThread(new LoginFinisher(this, currentActivity, view));
                    currentActivity.loadUrlAsync(url, false);
                }
                return true;
            }
            Bundle extras = LoginUtils.createExtrasBundle(url);
            // The resumed page must implement LoginListener, or this cast throws
            // ClassCastException.
            LoginCallback.LoginListener listener = (LoginCallback.LoginListener)
                    KurogoApplication.instance.resumedPage;
            SharedPreferences prefs = AppPrefs.getGlobalPrefs();
            LoginCallback callback = new LoginCallback(listener, extras, prefs);
            callback.startLoginRequest();
            return true;
        }

        Log.w(TAG, "login client override, default returns false");
        return false;
    }

}
