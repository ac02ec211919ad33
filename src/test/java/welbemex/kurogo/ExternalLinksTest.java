/*
 * Installs fake activities for tel, mailto and zxing links in Robolectric's package manager before
 * launch, then hands link URLs straight to the page web view's WebViewClient and checks the intent
 * each one starts or the toast it shows. start waits for the first page before setting web, so it
 * must run before any tap. Each getNextStartedActivity call consumes one started intent, so the
 * assertions follow the order of the taps.
 */
package welbemex.kurogo;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.webkit.WebView;
import android.webkit.WebViewClient;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;


import edu.mbl.m.R;
import welbemex.kurogo.activity.ModuleActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Job 12 from the app's start: links on a site page that leave it for another app. tel:, mailto: and intent: links
 * start the app that takes them, a missing app's store page, or tell the user that no app takes the link.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = AppRun.class)
public class ExternalLinksTest {
    private ModuleActivity activity;
    private WebView web;

    private void start() {
        activity = AppRun.launch().get();
        assertTrue(AppRun.until(() -> StartApp.pageHtml(activity) != null));
        // The web view of the page on screen; its client decides what a tapped link does.
        web = StartApp.webView(activity);
    }

    /** The user taps a link of the page: the web view asks its client whether the app takes it. */
    private boolean tap(String url) {
        // The client read from the shadow is the one the app set, so the call goes through the
        // app's own link handling.
        WebViewClient client = shadowOf(web).getWebViewClient();
        boolean taken = client.shouldOverrideUrlLoading(web, url);
        // Runs whatever the client posted to the main thread, so a started intent or toast is
        // visible before the caller looks for it.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        return taken;
    }

    /**
     * Registers an activity "<pkg>.Main" whose filter takes the action, CATEGORY_DEFAULT plus any
     * extra categories, and the scheme; implicit intents only resolve to filters with
     * CATEGORY_DEFAULT.
     */
    private static ComponentName installApp(String pkg, String action, String scheme, String... categories) {
        ShadowPackageManager packages = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        ComponentName component = new ComponentName(pkg, pkg + ".Main");
        packages.addActivityIfNotPresent(component);
        IntentFilter filter = new IntentFilter(action);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        for (String category : categories) filter.addCategory(category);
        filter.addDataScheme(scheme);
        packages.addIntentFilterForActivity(component, filter);
        return component;
    }

    @Test
    public void telMailtoAndIntentLinksStartTheirApps() throws Exception {
        ComponentName dialer = installApp("com.example.dialer", Intent.ACTION_VIEW, "tel");
        ComponentName mail = installApp("com.example.mail", Intent.ACTION_VIEW, "mailto");
        // The scanner also needs BROWSABLE, because the intent built from an intent: link carries
        // that category, as checked below.
        ComponentName scanner = installApp("com.example.scanner", Intent.ACTION_VIEW, "zxing", Intent.CATEGORY_BROWSABLE);
        start();

        // true means the app took the link itself, so the web view does not load it.
        assertTrue(tap("tel:+15085481234"));
        Intent call = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, call.getAction());
        assertEquals("tel:+15085481234", call.getDataString());
        // The component is the one installApp registered for tel, so the intent reached the
        // dialer.
        assertEquals(dialer, call.getComponent());

        assertTrue(tap("mailto:desk@example.org?subject=Hello"));
        Intent write = shadowOf(activity).getNextStartedActivity();
        assertEquals(mail, write.getComponent());
        assertEquals("mailto:desk@example.org?subject=Hello", write.getDataString());

        // intent: link to an installed app: a browsable intent for that app, with no explicit target from the page
        assertTrue(tap("intent://scan/#Intent;scheme=zxing;package=com.example.scanner;end"));
        Intent scan = shadowOf(activity).getNextStartedActivity();
        assertEquals(scanner, scan.getComponent());
        assertEquals("zxing://scan/", scan.getDataString());
        assertTrue(scan.hasCategory(Intent.CATEGORY_BROWSABLE));
        // ... and to an app that is not installed: its store page
        assertTrue(tap("intent://open/#Intent;scheme=fieldguide;package=org.example.fieldguide;end"));
        assertEquals("market://details?id=org.example.fieldguide", shadowOf(activity).getNextStartedActivity().getDataString());

        // a link no app takes: the user is told, nothing starts
        assertTrue(tap("sms:+15085481234"));
        // sms has no installed handler and no package to look up, so the app still returns true
        // but only shows the unsupported-scheme toast.
        assertEquals(activity.getString(R.string.unsupported_scheme_error_description), ShadowToast.getTextOfLatestToast());
    }
}
