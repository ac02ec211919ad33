/*
 * Launches the app and navigates to /secure/, where a credentials dialog appears. It fills the
 * dialog in and checks that the page loads. It then calls the page's
 * WebViewClient.onReceivedHttpAuthRequest directly, with HttpAuthHandler subclasses that record
 * what the client does. Finally it goes away and back to /secure/ to check that no dialog returns.
 * All of this runs in one activity, so credentials entered early are what the later steps rely on.
 */
package welbemex.kurogo.auth;

import android.app.Dialog;
import android.content.DialogInterface;
import android.webkit.HttpAuthHandler;
import android.webkit.WebView;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowWebView;

import app.browser.BasicAuthDialog;
import app.browser.BrowserFragment;
import app.browser.WebViewFragment;
import app.fragment.ModuleNavigator;
import app.links.KgoUrlCreator;
import edu.mbl.m.R;
import welbemex.kurogo.AppRun;
import welbemex.kurogo.activity.ModuleActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 19: a page behind HTTP Basic auth asks for credentials once, is retried with them and shown; web views reuse them. */
@RunWith(RobolectricTestRunner.class)
@Config(application = AppRun.class)
public class BasicAuthTest {
    @Test
    public void signInOnceThenReuse() {
        ModuleActivity activity = AppRun.launch().get();
        assertTrue(AppRun.until(() -> String.valueOf(html(activity)).contains("Welcome, guest")));

        // Navigation goes through ModuleNavigator with a URL built by KgoUrlCreator.
        ModuleNavigator.navigate(activity, KgoUrlCreator.INSTANCE.create(AppRun.server.url() + "/secure/"));
        // dialog() stays null until the dialog fragment is actually showing.
        assertTrue(AppRun.until(() -> dialog(activity) != null));
        Dialog dialog = dialog(activity).getDialog();
        ((EditText) dialog.findViewById(R.id.basic_auth_username_text)).setText("ann");
        ((EditText) dialog.findViewById(R.id.basic_auth_password_text)).setText("secret1");
        ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(AppRun.until(() -> String.valueOf(html(activity)).contains("Staff only")));
        // Two requests were made: the first unauthenticated one that drew the challenge, and the
        // retry with the credentials.
        assertEquals(2, AppRun.server.requestsTo("/secure/").size());

        // the web view's own challenge for that host and realm is answered with the same credentials
        WebViewFragment page = (WebViewFragment) activity.getSupportFragmentManager().findFragmentById(R.id.content_frame);
        assertTrue(page instanceof BrowserFragment);
        // An array lets the anonymous handler hand back what it was given.
        String[] given = new String[2];
        // Only proceed is overridden, so the test sees the username and password the client
        // answers with.
        shadowOf(page.webView).getWebViewClient().onReceivedHttpAuthRequest(page.webView, new HttpAuthHandler() {
            @Override
            public void proceed(String username, String password) {
                given[0] = username;
                given[1] = password;
            }
        }, "127.0.0.1", "staff");
        assertEquals("ann", given[0]);
        assertEquals("secret1", given[1]);
        // a challenge from a host with no credentials, stored or saved, is cancelled, so the page does not wait on it
        boolean[] cancelled = new boolean[2];
        // This handler allows saved web view credentials, and there are none for this host, so the
        // client must cancel.
        shadowOf(page.webView).getWebViewClient().onReceivedHttpAuthRequest(page.webView, new HttpAuthHandler() {
            @Override
            public boolean useHttpAuthUsernamePassword() {
                return true;
            }

            @Override
            public void cancel() {
                cancelled[0] = true;
            }
        }, "intranet.example.org", "staff");
        // This is the default handler. With no stored credentials, it must be cancelled too.
        shadowOf(page.webView).getWebViewClient().onReceivedHttpAuthRequest(page.webView, new HttpAuthHandler() {
            @Override
            public void cancel() {
                cancelled[1] = true;
            }
        }, "intranet.example.org", "staff");
        assertTrue(cancelled[0] && cancelled[1]);

        // asked once: going there again is answered from the stored credentials, no dialog
        ModuleNavigator.navigate(activity, KgoUrlCreator.INSTANCE.create(AppRun.server.url() + "/news/"));
        // The test waits for the news page first, so the next secure load is a new load and not
        // the page already shown.
        assertTrue(AppRun.until(() -> String.valueOf(html(activity)).contains("Library hours")));
        ModuleNavigator.navigate(activity, KgoUrlCreator.INSTANCE.create(AppRun.server.url() + "/secure/"));
        assertTrue(AppRun.until(() -> String.valueOf(html(activity)).contains("Staff only")));
        assertNull(dialog(activity));
        // The load from stored credentials may take one or two requests, so only a lower bound is
        // checked.
        assertTrue(AppRun.server.requestsTo("/secure/").size() >= 3);
    }

    /**
     * Returns the fragment only while its dialog is showing. A dismissed one still held by the
     * manager counts as none.
     */
    private static DialogFragment dialog(ModuleActivity activity) {
        Fragment fragment = activity.getSupportFragmentManager().findFragmentByTag(BasicAuthDialog.TAG);
        return fragment instanceof DialogFragment && ((DialogFragment) fragment).getDialog() != null
                && ((DialogFragment) fragment).getDialog().isShowing() ? (DialogFragment) fragment : null;
    }

    private static String html(ModuleActivity activity) {
        Fragment fragment = activity.getSupportFragmentManager().findFragmentById(R.id.content_frame);
        // Content that is not a WebViewFragment, such as the splash, gives null.
        WebView webView = fragment instanceof WebViewFragment ? ((WebViewFragment) fragment).webView : null;
        if (webView == null) return null;
        ShadowWebView.LoadDataWithBaseURL data = shadowOf(webView).getLastLoadDataWithBaseURL();
        return data == null ? null : data.data;
    }
}
