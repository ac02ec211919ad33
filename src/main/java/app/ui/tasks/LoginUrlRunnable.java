/*
 * Prepares and starts a login request for a module activity. It resolves the login url, falling
 * back to a url kept as a tag on the toolbar, and turns it into a login extras bundle held in the
 * activity's saved state. When a refresh is requested, it adds a decrypted token to that bundle.
 * It then starts a LoginCallback and clears both the toolbar tag and the saved state, so each
 * stored url is used once.
 */
package app.ui.tasks;

import android.os.Build;

import edu.mbl.m.R;

import app.auth.LoginCallback;
import app.config.AppPrefs;
import app.links.KgoUrlCreator;
import app.links.MutableUrl;
import app.util.LoginUtils;

import welbemex.kurogo.activity.ModuleActivity;
import welbemex.kurogo.login.EncryptService;
import welbemex.kurogo.login.EncryptServiceV23;

/**
 * A Runnable that starts the login process with a callback when done.
 */
public class LoginUrlRunnable implements Runnable {
    public final ModuleActivity activity;
    public final ModuleActivity.LoadUrlTask loginRequest;

    public LoginUrlRunnable(ModuleActivity.LoadUrlTask loginRequest, ModuleActivity caller) {
        this.loginRequest = loginRequest;
        activity = caller;
    }

    @Override
    public void run() {
        // The toolbar tag under content_frame is the fallback; it is cleared at the end of run.
        if (loginRequest.url == null) {
            // fall back to the url stored on the toolbar
            loginRequest.url = ((String) activity.getToolbar().
                    getTag(R.id.content_frame));
        }

        // sneakyThrow throws the checked Exception without a throws clause; the outer throw is
        // never reached and only satisfies the compiler.
        if (KgoUrlCreator.getAppUrl == null || KgoUrlCreator.getBaseUrl == null) {
            throw sneakyThrow(new Exception("KgoUrlCreator.init() must be called before calling create()"));
        }
        MutableUrl loginUrl;
        if (loginRequest.url == null) {
            loginUrl = null;
        } else {
            loginUrl = new MutableUrl(loginRequest.url, KgoUrlCreator.getAppUrl, KgoUrlCreator.getBaseUrl);
        }
        // When the url stays null, savedState keeps whatever value the activity already held.
        if (loginUrl != null) {
            activity.savedState = LoginUtils.createExtrasBundle(loginUrl.getAbsoluteUrl());
        }
        // The stored authority value is decrypted with EncryptServiceV23 on API 23 (M) and above,
        // and with EncryptService otherwise. The result is stored under the return-api key.
        if (loginRequest.refresh) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                activity.savedState.putString(
                        "_kgologin_return_api",
                        EncryptServiceV23.decryptToken(
                                activity.savedState.getString("_kgologin_authority")));
            } else {
                activity.savedState.putString(
                        "_kgologin_return_api",
                        EncryptService.decryptToken(activity,
                                activity.savedState.getString("_kgologin_authority")));
            }
        }
        // A finishing activity skips the login, but the cleanup below still runs.
        if (!activity.isFinishing()) {
            new LoginCallback(activity, activity.savedState,
                    AppPrefs.getGlobalPrefs()).startLoginRequest();
        }

        activity.toolbar.setTag(R.id.content_frame, null);
        activity.savedState = null;
    }

    /** rethrows a checked exception without declaring it */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is erased at runtime, so the original checked exception passes out
        // unchanged.
        throw (T) thrown;
    }
}
