/*
 * Drives the last step of a login: startLoginRequest builds the return-API URL from the login
 * arguments and adds the from and referer URLs, taken from the arguments or else from saved
 * preferences. It then enqueues the URL through CacheChecker with this object as the callback.
 * onResponse reports an HTTP failure to the LoginListener, or parses the body into a LoginResult
 * and hands it to a LoginTask through the result persistor. The listener is held weakly, and the
 * static helpers handle cancel and logout actions or deliver a result straight from the arguments.
 */
package app.auth;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import app.error.AppError;
import app.links.KgoUrlCreator;
import app.links.MutableUrl;
import app.login.LoginResult;
import app.login.LoginResultDataPersistorImpl;
import app.fragment.ModuleNavigator;
import app.util.LoginUtils;
import welbemex.kurogo.application.KurogoApplication;
import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;
import okhttp3.ResponseBody;

import java.io.IOException;
import java.lang.ref.WeakReference;

public class LoginCallback implements Callback {
    public static final String logTag = "m";

    /**
     * Weak so a closed screen can be collected. onFailure and startLoginRequest cast the listener
     * to Context, so it must also be a Context.
     */
    public final WeakReference<LoginListener> activityRef;
    public final SharedPreferences preferences;
    public final Bundle arguments;

    public LoginCallback(LoginListener loginListener, Bundle arguments, SharedPreferences preferences) {
        this.arguments = arguments;
        this.activityRef = new WeakReference<>(loginListener);
        this.preferences = preferences;
    }

    @Override
    public void onResponse(Call call, Response response) throws IOException {
        if (KurogoInterceptor.isEmptyOrTimeout(response)) return;

        LoginListener loginListener = activityRef.get();
        if (loginListener == null) {
            Log.w(logTag, "user left activity, no way to return");
            response.close();
            return;
        }
        // Set for every reply that reaches a live listener, whether it succeeded or not.
        ModuleNavigator.exitRequested = true;

        if (!response.isSuccessful()) {
            Log.e(logTag, "login connection error: " + response.code() + ": " + response.message());
            // When the arguments carry a login status, the failure URL from the arguments is
            // passed; otherwise the listener gets null.
            if (this.arguments.containsKey("_kgologin_status")) {
                loginListener.onLoginResult(
                        LoginUtils.getDecodedExtra(arguments, "_kgologin_failure_url"),
                        false);
            } else {
                loginListener.onLoginResult(null, false);
            }

            response.close();
            return;
        }

        final ResponseBody body = response.body();
        if (body != null) {
            String text = body.string();
            // The body text is already read, so the response is closed before parsing.
            response.close();

            final LoginResult result = new LoginResult(text);
            LoginResultDataPersistorImpl.INSTANCE.persistResult(
                    result, new LoginTask(this, loginListener, result));
        }
    }

    @Override
    public void onFailure(Call call, IOException e) {
        Log.w(logTag, "onFailure");
        if (!KurogoApplication.isInForeground()) {
            Log.w(logTag, "user left app, no way to return");
            return;
        }

        AppError.handleConnectivity((Context) activityRef.get());
    }

    public void startLoginRequest() {
        try {
            ModuleNavigator.relaunching = false;

            String returnApi = arguments.getString("_kgologin_return_api");

            // Both values are needed to build the MutableUrl below; the exception is caught at the
            // end of this method.
            if (KgoUrlCreator.getAppUrl == null || KgoUrlCreator.getBaseUrl == null) {
                throw new Exception("KgoUrlCreator.init() must be called before calling create()");
            }

            MutableUrl url = null;
            if (returnApi != null) {
                url = new MutableUrl(returnApi, KgoUrlCreator.getAppUrl, KgoUrlCreator.getBaseUrl);
            }

            // With no return API in the arguments, nothing is sent and the listener is not called.
            if (url == null) {
                Log.e(logTag, "Login return API not specified");
                return;
            }

            String extraUrl = LoginUtils.getDecodedExtra(arguments, "_kgologin_from_url");
            if (TextUtils.isEmpty(extraUrl)) {
                // The from URL falls back to "" and the referer to null; isEmpty treats both the
                // same.
                extraUrl = preferences.getString("_kgologin_from_url", "");
            }
            if (!TextUtils.isEmpty(extraUrl)) {
                url.setParam("_kgologin_from_url", extraUrl);

                // The saved copy is removed once used, even when the value came from the
                // arguments, so a later login cannot pick it up.
                preferences.edit().remove("_kgologin_from_url").apply();
            }

            extraUrl = LoginUtils.getDecodedExtra(arguments, "_kgologin_referer_url");
            if (TextUtils.isEmpty(extraUrl)) {
                extraUrl = preferences.getString("_kgologin_referer_url", null);
            }
            if (!TextUtils.isEmpty(extraUrl)) {
                url.setParam("_kgologin_referer_url", extraUrl);

                preferences.edit().remove("_kgologin_referer_url").apply();
            }

            // If the listener is gone, nothing is sent, but the saved URLs above have already been
            // cleared.
            Context currentContext = (Context) activityRef.get();
            if (currentContext == null) {
                return;
            }
            CacheChecker.enqueue(url.getUrl(), this);
        } catch (Exception e) {
            e.printStackTrace();
            Log.e(logTag, e.getMessage());
        }
    }

    /**
     * Returns false only for "cancel", after delivering the result; "logout", any other action and
     * no action return true. On logout, saved keys for the authority are cleared only when
     * clearKeys is set and the arguments report success.
     */
    public static boolean handleLoginAction(boolean clearKeys, LoginListener loginListener, Bundle arguments,
                                            SharedPreferences preferences) {
        String loginAction = arguments.getString("_kgologin_action");

        if (loginAction != null) {
            if (loginAction.equals("cancel")) {
                ModuleNavigator.relaunching = false;

                deliverResult(loginListener, arguments);
                return false;
            } else if (loginAction.equals("logout")) {
                ModuleNavigator.relaunching = false;

                if (clearKeys && LoginUtils.isLoginSuccess(arguments)) {
                    String authority = arguments.getString("_kgologin_authority");
                    LoginUtils.clearSavedLoginKeys(preferences, authority);
                }
            }
        }

        return true;
    }

    /**
     * Success with a URL gives (url, true), success without one gives (null, false), and failure
     * gives (failure URL, false).
     */
    public static void deliverResult(LoginListener loginListener, Bundle arguments) {
        if (LoginUtils.isLoginSuccess(arguments)) {
            String url = LoginUtils.getDecodedExtra(arguments, "_kgologin_success_url");
            if (TextUtils.isEmpty(url)) {
                loginListener.onLoginResult(null, false);
            } else {
                loginListener.onLoginResult(url, true);
            }
        } else {
            loginListener.onLoginResult(LoginUtils.getDecodedExtra(arguments, "_kgologin_failure_url"), false);
        }
    }

    public interface LoginListener {
        void onLoginResult(String url, boolean reloadData);
    }
}
