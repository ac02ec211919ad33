/*
 * Tests the two ways an in-app web sign-in ends without a session. Tapping the login page's cancel
 * link must close the login web view and return to the guest home page without calling the
 * login-return API. Posting a wrong password must yield a failure status, call that API once and
 * open the failure page, leaving no server session, logout URL or user attributes.
 */
package welbemex.kurogo.login;

import android.webkit.CookieManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import app.config.AppPrefs;
import edu.mbl.m.R;
import welbemex.kurogo.AppRun;
import welbemex.kurogo.activity.ModuleActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Job 17's other ends: the login page's cancel link, then a wrong password. */
@RunWith(RobolectricTestRunner.class)
@Config(application = AppRun.class)
public class WebLoginCancelTest {
    @Test
    public void cancelThenWrongPassword() throws Exception {
        ModuleActivity activity = AppRun.launch().get();
        assertTrue(AppRun.until(() -> String.valueOf(Web.html(activity, R.id.boringWebViewWV)).contains("Welcome, guest")));
        String signIn = Web.href(Web.html(activity, R.id.boringWebViewWV), "signin");

        // cancel: back to the failure URL the page named, no login-return call
        Web.tap(Web.webView(activity, R.id.boringWebViewWV), signIn);
        assertTrue(AppRun.until(() -> String.valueOf(Web.html(activity, R.id.login_wview)).contains("<form")));
        String cancel = Web.href(Web.html(activity, R.id.login_wview), "cancel");
        // The login page's client must claim the cancel URL; the wait then needs the login web
        // view gone and the guest page back.
        assertTrue(Web.tap(Web.webView(activity, R.id.login_wview), cancel));
        assertTrue(AppRun.until(() -> Web.webView(activity, R.id.login_wview) == null
                && String.valueOf(Web.html(activity, R.id.boringWebViewWV)).contains("Welcome, guest")));
        assertTrue(AppRun.server.requestsTo("/kurogo/login_return.json").isEmpty());

        // wrong password: the login-return API says no, and its URL (the failure page) opens
        Web.tap(Web.webView(activity, R.id.boringWebViewWV), signIn);
        assertTrue(AppRun.until(() -> String.valueOf(Web.html(activity, R.id.login_wview)).contains("<form")));
        // The redirect after a wrong password must carry _kgologin_status=0; the assert message
        // shows the full URL if it does not.
        String back = Web.postLogin(Web.html(activity, R.id.login_wview), "ann", "wrong", CookieManager.getInstance());
        assertTrue(back, back.contains("_kgologin_status=0"));
        assertTrue(Web.tap(Web.webView(activity, R.id.login_wview), back));
        assertTrue(AppRun.until(() -> String.valueOf(Web.html(activity, R.id.boringWebViewWV)).contains("Sign-in failed")));
        // The one login-return call is the wrong-password one, since cancel made none.
        assertEquals(1, AppRun.server.requestsTo("/kurogo/login_return.json").size());
        assertTrue(AppRun.server.sessions.isEmpty());
        assertFalse(AppPrefs.getGlobalPrefs().contains("logout-token-campus"));
        assertFalse(AppPrefs.getGlobalPrefs().contains("user-attributes-campus"));
    }
}
