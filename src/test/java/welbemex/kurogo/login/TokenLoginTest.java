/*
 * Tests the kept login token on a device with a secure screen lock and biometrics. After a normal
 * web sign-in, the opt-in dialog is accepted and the encryption service the app starts is run by
 * hand. The stored value is then checked to be encrypted yet decryptable to the token API URL.
 * Next the server session is cleared, so the next sign-in must go through the biometric prompt,
 * and only its success sends the token. Finally two cancelled prompts show the retry-or-sign-out
 * dialog, and sign-out ends the server session and clears the app's logout URL and session cookie.
 */
package welbemex.kurogo.login;

import android.app.Application;
import android.app.KeyguardManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.hardware.biometrics.BiometricManager;
import android.hardware.biometrics.BiometricPrompt;
import android.webkit.CookieManager;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowBiometricPrompt;
import org.robolectric.shadows.ShadowDialog;

import app.browser.OptInDialog;
import app.config.AppPrefs;
import edu.mbl.m.R;
import stubs.AndroidKeyStoreStandIn;
import welbemex.kurogo.AppRun;
import welbemex.kurogo.activity.ModuleActivity;
import welbemex.kurogo.login.EncryptServiceV23;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Jobs 20 and 21 on a device with a screen lock and a fingerprint: the login token is kept encrypted after the
 * opt-in; a later sign-in passes the biometric prompt and signs in with the token; a cancelled prompt asks
 * again, and "sign out" ends the server session and opens the sign-out page.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = AppRun.class)
public class TokenLoginTest {
    @Test
    public void keepTokenThenBiometricSignInThenSignOut() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Device state the token steps below need, set before launch: a key store replacement, a
        // secure keyguard and biometrics that can authenticate.
        AndroidKeyStoreStandIn.install();
        shadowOf(app.getSystemService(KeyguardManager.class)).setIsKeyguardSecure(true);
        shadowOf(app.getSystemService(KeyguardManager.class)).setIsDeviceSecure(true);
        ((org.robolectric.shadows.ShadowBiometricManager) org.robolectric.shadow.api.Shadow.extract(
                app.getSystemService(BiometricManager.class))).setCanAuthenticate(true);

        // A first sign-in through the in-app login web view. The posted form's cookie goes into
        // the app's CookieManager, and tapping the returned URL hands it to the login page's
        // client.
        ModuleActivity activity = AppRun.launch().get();
        assertTrue(Web.until(() -> String.valueOf(Web.html(activity, R.id.boringWebViewWV)).contains("Welcome, guest")));
        String signIn = Web.href(Web.html(activity, R.id.boringWebViewWV), "signin");
        Web.tap(Web.webView(activity, R.id.boringWebViewWV), signIn);
        assertTrue(Web.until(() -> String.valueOf(Web.html(activity, R.id.login_wview)).contains("<form")));
        String back = Web.postLogin(Web.html(activity, R.id.login_wview), "ann", "secret1", CookieManager.getInstance());
        Web.tap(Web.webView(activity, R.id.login_wview), back);

        // opt in: the token is stored encrypted
        assertTrue(Web.until(() -> optIn(activity) != null));
        ((AlertDialog) optIn(activity).getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The opt-in starts the encryption service, which Robolectric does not run. The test
        // builds the service and calls onHandleIntent on the started intent itself.
        Intent[] started = new Intent[1];
        assertTrue(Web.until(() -> (started[0] = shadowOf(app).getNextStartedService()) != null));
        Intent encrypt = started[0];
        assertEquals(EncryptServiceV23.class.getName(), encrypt.getComponent().getClassName());
        Robolectric.buildService(EncryptServiceV23.class, encrypt).create().get().onHandleIntent(encrypt);
        // The stored pref must not contain the plain token URL, while decryptToken must give back
        // the login_token API URL with its token.
        String stored = AppPrefs.getGlobalPrefs().getString(OptInDialog.prefKeyFor("campus"), null);
        assertNotNull(stored);
        assertFalse(stored.contains("login_token"));
        String tokenApi = EncryptServiceV23.decryptToken("campus");
        assertTrue(tokenApi, tokenApi.startsWith(AppRun.server.url() + "/kurogo/login_token.json?token="));
        assertTrue(Web.until(() -> String.valueOf(Web.html(activity, R.id.boringWebViewWV)).contains("Welcome, ann")));

        // the session ends; signing in again goes through the prompt, and only its success sends the token
        AppRun.server.sessions.clear();
        CookieManager.getInstance().removeAllCookies(null);
        Web.tap(Web.webView(activity, R.id.boringWebViewWV), signIn);
        assertTrue(Web.until(() -> ShadowBiometricPrompt.getCurrentPrompt() != null));
        assertTrue(AppRun.server.requestsTo("/kurogo/login_token.json").isEmpty());
        // The home page count is taken before success so the wait can tell a fresh load from the
        // old page. The single token call must create exactly one new session.
        int pages = AppRun.server.requestsTo("/home/").size();
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
        assertTrue(Web.until(() -> AppRun.server.requestsTo("/home/").size() > pages
                && String.valueOf(Web.html(activity, R.id.boringWebViewWV)).contains("Welcome, ann")));
        assertEquals(1, AppRun.server.requestsTo("/kurogo/login_token.json").size());
        assertEquals(1, AppRun.server.sessions.size());

        // a cancelled prompt offers retry or sign out; retry prompts again, sign out logs out on the server
        ShadowBiometricPrompt.reset();
        Web.tap(Web.webView(activity, R.id.boringWebViewWV), signIn);
        assertTrue(Web.until(() -> ShadowBiometricPrompt.getCurrentPrompt() != null));
        ShadowBiometricPrompt.authenticateCurrentSessionWithError(BiometricPrompt.BIOMETRIC_ERROR_USER_CANCELED, "cancel");
        assertTrue(Web.until(() -> canceledDialog() != null));
        ShadowBiometricPrompt.reset();
        canceledDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(Web.until(() -> ShadowBiometricPrompt.getCurrentPrompt() != null));
        AlertDialog first = canceledDialog();
        ShadowBiometricPrompt.authenticateCurrentSessionWithError(BiometricPrompt.BIOMETRIC_ERROR_USER_CANCELED, "cancel");
        assertTrue(Web.until(() -> canceledDialog() != null && canceledDialog() != first));
        canceledDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();

        // Sign-out must call the logout API once, end the server session and send no further token
        // request. It must also remove the stored logout URL and drop the kgosession cookie.
        assertTrue(Web.until(() -> String.valueOf(Web.html(activity, R.id.boringWebViewWV)).contains("You are signed out")));
        assertEquals(1, AppRun.server.requestsTo("/kurogo/logout.json").size());
        assertTrue(AppRun.server.sessions.isEmpty());
        assertEquals(1, AppRun.server.requestsTo("/kurogo/login_token.json").size());
        assertFalse(AppPrefs.getGlobalPrefs().contains("logout-token-campus"));
        assertFalse(String.valueOf(CookieManager.getInstance().getCookie(AppRun.server.url())).contains("kgosession"));
    }

    /**
     * Returns the opt-in dialog only while it is showing, so polling waits for it to be on screen
     * and not just added.
     */
    private static DialogFragment optIn(ModuleActivity activity) {
        Fragment fragment = activity.getSupportFragmentManager().findFragmentByTag(OptInDialog.TAG);
        return fragment instanceof DialogFragment && ((DialogFragment) fragment).getDialog() != null
                && ((DialogFragment) fragment).getDialog().isShowing() ? (DialogFragment) fragment : null;
    }

    /**
     * The latest dialog Robolectric recorded, if it is a showing AlertDialog; a dismissed or other
     * dialog gives null.
     */
    private static AlertDialog canceledDialog() {
        android.app.Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog instanceof AlertDialog && dialog.isShowing() ? (AlertDialog) dialog : null;
    }
}
