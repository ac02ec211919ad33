package app.auth;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import app.browser.OptInDialog;
import app.config.AppPrefs;
import app.fragment.ModuleNavigator;
import app.login.LoginResult;
import app.util.LoginUtils;

import androidx.appcompat.app.AppCompatActivity;

import java.lang.ref.WeakReference;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

/**
 * Decides how a login result is delivered: a direct callback, an opt-in dialog, or the saved
 * status arguments.
 */
public final class LoginTask implements Function0<Unit> {
    public final LoginCallback owner;
    public final LoginCallback.LoginListener callback;
    public final LoginResult request;

    @Override
    public final Unit invoke() {

        LoginCallback callback;
        LoginCallback.LoginListener loginCallback;
        LoginResult request;
        boolean hasSession;
        callback = owner;
        loginCallback = this.callback;
        request = this.request;
        // True when an opt-in entry already exists for this authority; the opt-in dialog is then
        // skipped.
        hasSession = callback.preferences.contains(OptInDialog.prefKeyFor(request.authority));


        boolean asyncLoginChecked = false;

        // A failed login on a secure device clears the saved login keys for the authority, using
        // the launch argument when the result has none. It counts as handled only when a URL
        // exists; otherwise the generic path below runs.
        if (ModuleNavigator.isDeviceSecure((Context) loginCallback) && request.success != null && !request.success.booleanValue() && "login".equals(request.action)) {
            LoginUtils.clearSavedLoginKeys(AppPrefs.getGlobalPrefs(), request.authority == null ? callback.arguments.getString("_kgologin_authority") : request.authority);
            String str1 = LoginCallback.logTag;
            if (!TextUtils.isEmpty(request.url)) {
                loginCallback.onLoginResult(request.url, false);
                asyncLoginChecked = true;
            } else {
                Log.e(str1, "login api return url empty");
            }
        }

        // A successful login with a token API, not already handled, shows the opt-in dialog unless
        // an entry exists. The dialog then owns delivery.
        if (!asyncLoginChecked && !TextUtils.isEmpty(request.loginTokenApi) && "login".equals(request.action) && loginCallback != null && ModuleNavigator.isDeviceSecure((Context) loginCallback) && Boolean.TRUE.equals(request.success)) {
            if (TextUtils.isEmpty(request.url)) {
                request.url = LoginUtils.getDecodedExtra(callback.arguments, "_kgologin_success_url");
            }

            if (!hasSession) {
                try {

                    String str2 = request.authority;
                    String str3 = request.loginTokenApi;
                    String str4 = request.url;
                    OptInDialog optInDialog = new OptInDialog();
                    Bundle bundle = new Bundle();
                    String tagProvider = OptInDialog.TAG;
                    bundle.putString(tagProvider, str2);
                    bundle.putString("loginTokenAPI", str3);
                    bundle.putString("returnURL", str4);
                    optInDialog.setArguments(bundle);
                    // The dialog keeps the listener only weakly, so it does not keep the activity
                    // reachable.
                    OptInDialog.callback = new WeakReference<>(loginCallback);
                    asyncLoginChecked = true;
                    optInDialog.show(((AppCompatActivity) loginCallback).getSupportFragmentManager(), tagProvider);
                } catch (Exception ex) {
                    ex.toString();
                    // No dialog was shown, so the generic path below delivers the result.
                    asyncLoginChecked = false;
                }
            }
        }

        // Fallback order: the URL with the real outcome, then the saved status arguments, then a
        // failure with a null URL.
        if (!asyncLoginChecked) {
            String str5 = LoginCallback.logTag;
            if (!TextUtils.isEmpty(request.url)) {
                if (loginCallback != null) {
                    loginCallback.onLoginResult(request.url, Boolean.TRUE.equals(request.success));
                }

            } else if (callback.arguments.containsKey("_kgologin_status")) {
                LoginCallback.deliverResult(loginCallback, callback.arguments);
            } else {
                Log.e(str5, "error with API call, no URL provided");
                LoginCallback.LoginListener loginCallback2 = loginCallback;
                if (loginCallback2 != null) {
                    loginCallback2.onLoginResult(null, false);
                }
            }
        }

        return Unit.INSTANCE;
    }

    public LoginTask(LoginCallback owner, LoginCallback.LoginListener callback, LoginResult request) {
        this.owner = owner;
        this.callback = callback;
        this.request = request;
    }

}
