package welbemex.kurogo.login;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.net.Uri;
import android.os.Bundle;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import app.config.AppPrefs;
import app.links.KgoUrlCreator;
import app.util.LoginUtils;
import edu.mbl.m.R;
import welbemex.kurogo.AppRun;
import welbemex.kurogo.activity.LoginActivity;
import welbemex.kurogo.activity.ModuleActivity;
import welbemex.kurogo.activity.TabLoginActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 18: the login opens in a Custom Tab; the browser's kurogo://auth return completes it in LoginActivity. */
@RunWith(RobolectricTestRunner.class)
@Config(application = AppRun.class)
public class BrowserLoginTest {
    /**
     * Package name of the fake browser; the view intent must be addressed to it.
     */
    private static final String BROWSER = "org.example.browser";

    @Test
    public void signInWithTheBrowser() throws Exception {
        // Runs before launch so the package manager can already resolve a browser and its Custom
        // Tabs service.
        installBrowserWithCustomTabs();
        ModuleActivity activity = AppRun.launch().get();
        assertTrue(Web.until(() -> String.valueOf(Web.html(activity, R.id.boringWebViewWV)).contains("Welcome, guest")));
        Web.tap(Web.webView(activity, R.id.boringWebViewWV), Web.href(Web.html(activity, R.id.boringWebViewWV), "signin-browser"));

        // Robolectric does not run started activities, so each intent is taken from the shadow and
        // the next activity is built from it.
        Intent toTab = shadowOf(activity).getNextStartedActivity();
        assertEquals(TabLoginActivity.class.getName(), toTab.getComponent().getClassName());
        TabLoginActivity tab = Robolectric.buildActivity(TabLoginActivity.class, toTab).setup().get();
        Intent view = shadowOf(tab).getNextStartedActivity();
        assertEquals(BROWSER, view.getPackage());
        assertTrue(view.hasExtra("android.support.customtabs.extra.SESSION"));
        Uri loginPage = view.getData();
        assertTrue(loginPage.getQueryParameter("_kgologin_native_return_url").startsWith("intent://auth/#Intent;scheme=kurogo;"));

        // the browser: shows the page, posts the form (its cookies are not the app's), follows the intent: return
        String form;
        // The page is fetched with a plain URL connection, outside the app's cookie store, as a
        // separate browser would do.
        try (InputStream in = new URL(loginPage.toString()).openStream()) {
            form = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        // A null cookie manager drops the server's Set-Cookie, so the app learns of the login only
        // through the return intent.
        String back = Web.postLogin(form, "ann", "secret1", null);
        Intent auth = Intent.parseUri(back, Intent.URI_INTENT_SCHEME);
        assertEquals("kurogo://auth/", auth.getDataString());
        auth.setComponent(new ComponentName(RuntimeEnvironment.getApplication(), LoginActivity.class));
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, auth).setup().get();

        // A one-element array lets the lambda keep the intent it polled, since
        // getNextStartedActivity removes it from the queue.
        Intent[] started = new Intent[1];
        assertTrue(Web.until(() -> (started[0] = shadowOf(login).getNextStartedActivity()) != null));
        // LoginActivity must have called the login-return API once and stored the authority's
        // logout URL before finishing and starting ModuleActivity.
        assertEquals(1, AppRun.server.requestsTo("/kurogo/login_return.json").size());
        assertEquals(AppRun.server.url() + "/kurogo/logout.json", AppPrefs.getGlobalPrefs().getString("logout-token-campus", null));
        Intent relaunch = started[0];
        assertTrue(login.isFinishing());
        assertEquals(ModuleActivity.class.getName(), relaunch.getComponent().getClassName());
        // The relaunched module screen must show the signed-in user once its web content loads.
        ModuleActivity signedIn = Robolectric.buildActivity(ModuleActivity.class, relaunch).setup().get();
        assertTrue(Web.until(() -> String.valueOf(Web.html(signedIn, R.id.boringWebViewWV)).contains("Welcome, ann")));

        // a returned value with a broken escape reads as missing, as the return's readers expect
        Bundle extras = new Bundle();
        // "100%" ends in a percent sign with no hex digits after it, and the test expects the
        // query value built from "100%25" to read as missing as well. Both helpers must return
        // null rather than the raw text.
        extras.putString("_kgologin_success_url", "/search/?q=100%");
        assertNull(LoginUtils.getDecodedExtra(extras, "_kgologin_success_url"));
        assertNull(LoginUtils.getDecodedParam(KgoUrlCreator.create(AppRun.server.url() + "/?_kgologin_referer_url=100%25"), "_kgologin_referer_url"));
    }

    /**
     * Registers a fake browser in three parts: an activity that resolves http view intents, a
     * Custom Tabs service for its package, and a Binder returned when that service is bound.
     * Together they make the app see a browser that supports Custom Tabs.
     */
    private static void installBrowserWithCustomTabs() {
        ResolveInfo activity = new ResolveInfo();
        activity.activityInfo = new ActivityInfo();
        activity.activityInfo.packageName = BROWSER;
        activity.activityInfo.name = BROWSER + ".Main";
        activity.activityInfo.applicationInfo = new android.content.pm.ApplicationInfo();
        activity.activityInfo.applicationInfo.packageName = BROWSER;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("http://")), activity);
        ResolveInfo service = new ResolveInfo();
        service.serviceInfo = new ServiceInfo();
        service.serviceInfo.packageName = BROWSER;
        service.serviceInfo.name = BROWSER + ".Tabs";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .addResolveInfoForIntent(new Intent("android.support.customtabs.action.CustomTabsService").setPackage(BROWSER), service);
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(BROWSER, BROWSER + ".Tabs"), new android.os.Binder());
    }
}
