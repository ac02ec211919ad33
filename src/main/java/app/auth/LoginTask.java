/*
 * Decides how a finished login call's LoginResult reaches the listener. On a secure device, a
 * login explicitly marked unsuccessful clears the saved login keys for its authority. A successful
 * login that has a login-token API and no stored preference for its authority shows an opt-in
 * dialog instead of reporting directly. Whatever those cases leave unhandled goes to a generic
 * path, which reports the URL, delegates to LoginCallback.deliverResult, or reports failure with a
 * null URL.
 */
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

public final class LoginTask implements Function0<Unit> {
    public final LoginCallback owner;
    public final LoginCallback.LoginListener callback;
    public final LoginResult request;

    @Override
    public final Unit invoke() {

        boolean hasSession;
        // When a preference keyed for this authority already exists, the opt-in dialog below is
        // skipped.
        hasSession = owner.preferences.contains(OptInDialog.prefKeyFor(request.authority));


        boolean handled = false;

        // The casts require the listener to be an activity. Only an explicit false in success
        // enters this branch, so a null success skips it; with an empty URL it only logs and
        // leaves handled false, so the generic path can still use the arguments.
        if (ModuleNavigator.isDeviceSecure((Context) callback) && request.success != null && !request.success.booleanValue() && "login".equals(request.action)) {
            LoginUtils.clearSavedLoginKeys(AppPrefs.getGlobalPrefs(), request.authority == null ? owner.arguments.getString("_kgologin_authority") : request.authority);
            if (!TextUtils.isEmpty(request.url)) {
                callback.onLoginResult(request.url, false);
                handled = true;
            } else {
                Log.e(LoginCallback.logTag, "login api return url empty");
            }
        }

        if (!handled && !TextUtils.isEmpty(request.loginTokenApi) && "login".equals(request.action) && callback != null && ModuleNavigator.isDeviceSecure((Context) callback) && Boolean.TRUE.equals(request.success)) {
            if (TextUtils.isEmpty(request.url)) {
                // Falls back to the success URL passed in the arguments, so both the dialog and
                // the generic path have a URL to report.
                request.url = LoginUtils.getDecodedExtra(owner.arguments, "_kgologin_success_url");
            }

            if (!hasSession) {
                try {

                    OptInDialog optInDialog = new OptInDialog();
                    Bundle bundle = new Bundle();
                    bundle.putString(OptInDialog.TAG, request.authority);
                    bundle.putString("loginTokenAPI", request.loginTokenApi);
                    bundle.putString("returnURL", request.url);
                    optInDialog.setArguments(bundle);
                    // The dialog reaches the listener through a static weak reference, so the
                    // reference does not keep the activity alive.
                    OptInDialog.callback = new WeakReference<>(callback);
                    handled = true;
                    optInDialog.show(((AppCompatActivity) callback).getSupportFragmentManager(), OptInDialog.TAG);
                } catch (Exception ex) {
                    ex.toString();
                    // No dialog was shown, so the generic path below delivers the result.
                    handled = false;
                }
            }
        }

        if (!handled) {
            if (!TextUtils.isEmpty(request.url)) {
                if (callback != null) {
                    callback.onLoginResult(request.url, Boolean.TRUE.equals(request.success));
                }

            } else if (owner.arguments.containsKey("_kgologin_status")) {
                LoginCallback.deliverResult(callback, owner.arguments);
            } else {
                Log.e(LoginCallback.logTag, "error with API call, no URL provided");
                if (callback != null) {
                    callback.onLoginResult(null, false);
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
