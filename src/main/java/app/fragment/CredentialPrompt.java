/*
 * When invoked, asks the system to confirm the device credential before going on to a URL. It
 * keeps the URL as a toolbar tag and posts a loader to the UI thread. It then either starts the
 * system confirmation screen for a result or, when no such screen is offered, goes straight to the
 * login screen for that URL. Without a keyguard service nothing happens, and Unit is still
 * returned.
 */
package app.fragment;

import android.app.KeyguardManager;
import android.content.Intent;

import edu.mbl.m.R;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

import app.links.KgoUrlCreator;
import app.links.MutableUrl;

import welbemex.kurogo.activity.ModuleActivity;

public final class CredentialPrompt implements Function0 {
    public final ModuleActivity activity;
    public final String url;

    public CredentialPrompt(ModuleActivity moduleActivity, String url) {
        this.activity = moduleActivity;
        this.url = url;
    }

    @Override
    public final Object invoke() {
        try {
            ModuleActivity moduleActivity = this.activity;
            String url = this.url;
            KeyguardManager keyguardManager = (KeyguardManager) moduleActivity.getSystemService("keyguard");
            if (keyguardManager != null) {
                Intent confirmIntent = keyguardManager.createConfirmDeviceCredentialIntent(moduleActivity.getString(R.string.opt_title), moduleActivity.getString(R.string.confirm_credential_msg));
                // Kept on the toolbar under R.id.content_frame, so the URL stays reachable from
                // the activity after this object is gone.
                moduleActivity.getToolbar().setTag(R.id.content_frame, url);
                moduleActivity.runOnUiThread(new ShowLoaderTask(moduleActivity.getCurrentFragment(), moduleActivity));
                if (confirmIntent != null) {
                    // Request code 21 marks this confirmation when its result comes back to the
                    // activity.
                    moduleActivity.startActivityForResult(confirmIntent, 21);
                } else {
                    // The keyguard offers no intent when no secure lock is set. In that case both
                    // KgoUrlCreator URLs must be set, or the Exception escapes unchecked through
                    // sneakyThrow.
                    if (!(KgoUrlCreator.getAppUrl != null && KgoUrlCreator.getBaseUrl != null)) {
                        throw new Exception("KgoUrlCreator.init() must be called before calling create()");
                    }
                    MutableUrl mutableUrl = null;
                    if (url != null) {
                        mutableUrl = new MutableUrl(url, KgoUrlCreator.getAppUrl, KgoUrlCreator.getBaseUrl);
                    }
                    ModuleNavigator.showLogin(moduleActivity, mutableUrl);
                }
            }
            return Unit.INSTANCE;
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    // Rethrows any throwable without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
