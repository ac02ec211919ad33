/*
 * Drives the web sign-in end to end against the test server. The signed-out home page's sign-in
 * link is tapped, and the login page's form is posted with a user name and password. The return
 * address that comes back is tapped in the login WebView, and the home page must then greet that
 * user. Afterwards the login-return endpoint must have been called exactly once, and the global
 * preferences must hold the logout URL and the user attributes under keys ending in campus.
 */
package welbemex.kurogo.login;

import android.webkit.CookieManager;
import android.webkit.WebView;

import androidx.fragment.app.Fragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import app.browser.LoginFragment;
import app.config.AppPrefs;
import edu.mbl.m.R;
import welbemex.kurogo.AppRun;
import welbemex.kurogo.activity.ModuleActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Job 17: the web login in the app's login page, from the home page's sign-in link to the signed-in page. */
@RunWith(RobolectricTestRunner.class)
@Config(application = AppRun.class)
public class WebLoginTest {
    @Test
    public void signInFromHomePage() throws Exception {
        ModuleActivity activity = AppRun.launch().get();
        assertTrue(Web.until(() -> String.valueOf(Web.html(activity, R.id.boringWebViewWV)).contains("Welcome, guest")));
        // The sign-in address is read from the HTML the home page's WebView was given, so the wait
        // for the guest greeting must come first.
        String signIn = Web.href(Web.html(activity, R.id.boringWebViewWV), "signin");

        assertTrue(Web.tap(Web.webView(activity, R.id.boringWebViewWV), signIn));
        assertTrue(Web.until(() -> String.valueOf(Web.html(activity, R.id.login_wview)).contains("<form")));
        Fragment shown = activity.getSupportFragmentManager().findFragmentById(R.id.content_frame);
        assertTrue(shown instanceof LoginFragment);

        WebView loginView = Web.webView(activity, R.id.login_wview);
        String back = Web.postLogin(Web.html(activity, R.id.login_wview), "ann", "secret1", CookieManager.getInstance());
        // The returned address must use the app's own scheme; it is passed as the assertion
        // message so a failing run shows what came back instead.
        assertTrue(back, back.startsWith("edu.mbl.m://kgologin_return?"));
        assertTrue(Web.tap(loginView, back));

        assertTrue(Web.until(() -> String.valueOf(Web.html(activity, R.id.boringWebViewWV)).contains("Welcome, ann")));
        assertEquals(1, AppRun.server.requestsTo("/kurogo/login_return.json").size());
        assertEquals(AppRun.server.url() + "/kurogo/logout.json",
                AppPrefs.getGlobalPrefs().getString("logout-token-campus", null));
        assertEquals("{\"user\":\"ann\"}", AppPrefs.getGlobalPrefs().getString("user-attributes-campus", null));
    }
}
