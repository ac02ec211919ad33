/*
 * Drives the app's start under Robolectric against AppRun's test server, changing the main site's
 * status between steps to walk through two failure dialogs and a recovery. Each step waits with
 * AppRun.until for a condition instead of a fixed delay. The helpers read dialog titles, the web
 * view's loaded HTML and the server's request log. The site's JSON node is edited in place, so
 * each change takes effect on the server's next answer.
 */
package app.browser;

import android.app.Dialog;
import android.content.DialogInterface;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.fasterxml.jackson.databind.node.ObjectNode;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWebView;

import edu.mbl.m.R;
import welbemex.kurogo.AppRun;
import welbemex.kurogo.activity.ModuleActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 3: hello fails at the start: the site-switch-failed dialog, then the server's error in the splash's dialog. */
@RunWith(RobolectricTestRunner.class)
@Config(application = AppRun.class)
public class StartErrorsTest {
    @Test
    public void failedHelloDialogsRetryUntilTheHomePageLoads() {
        ObjectNode site = (ObjectNode) AppRun.server.data.path("sites").path("main");
        ((ObjectNode) site.path("notice")).remove("page");
        site.put("status", "closed");

        // hello answered 503: the site-switch-failed dialog
        ModuleActivity activity = AppRun.launch().get();
        // Waits for any showing dialog with a title, since the dialog only appears after requests
        // complete.
        assertTrue(AppRun.until(() -> title(ShadowDialog.getLatestDialog()) != null));
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.error_site_switch_failed), title(dialog));

        // its OK resets the site and says hello again; the site now answers with a server error, shown by the splash
        site.put("status", "maintenance");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The new dialog must be a different object from the first, so the old one still showing
        // does not end the wait.
        assertTrue(AppRun.until(() -> ShadowDialog.getLatestDialog() != dialog && title(ShadowDialog.getLatestDialog()) != null));
        // Waits until requests stop, so the dialog read next is the one left after hello's
        // follow-up requests.
        settle();
        AlertDialog error = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Site maintenance", title(error));
        assertEquals("The site is being updated. Please try again later.",
                ((TextView) error.findViewById(android.R.id.message)).getText().toString());

        // Retry (the first dialog's too, before any pause) once the site is back: hello again, and the home page
        site.put("status", "open");
        // Hello requests are counted before the click, so the last assertion proves that Retry
        // sent a new one.
        int hellos = AppRun.server.requestsTo("/kurogo/hello.json").size();
        error.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(AppRun.until(() -> String.valueOf(html(activity)).contains("Welcome, guest")));
        assertTrue(AppRun.server.requestsTo("/kurogo/hello.json").size() > hellos);
    }

    /** Runs the app until the server has had no request for a second (the requests that follow hello are done). */
    static void settle() {
        // Single-element arrays let the lambda keep values between calls. seen starts at -1, so
        // the first call always records a time.
        int[] seen = {-1};
        long[] since = {0};
        AppRun.until(() -> {
            if (AppRun.server.requests.size() != seen[0]) {
                seen[0] = AppRun.server.requests.size();
                since[0] = System.currentTimeMillis();
            }
            // True once the request count has not changed for more than 1000 ms; the result of
            // until is not used.
            return System.currentTimeMillis() - since[0] > 1000;
        });
    }

    static String title(Dialog dialog) {
        // Null for a missing or hidden dialog, or for one without the AppCompat title view, so
        // waits can poll it before any dialog exists.
        TextView title = dialog == null || !dialog.isShowing() ? null : dialog.findViewById(androidx.appcompat.R.id.alertTitle);
        return title == null ? null : title.getText().toString();
    }

    static String html(ModuleActivity activity) {
        Object view = activity.findViewById(R.id.boringWebViewWV);
        // Reads the last HTML given to loadDataWithBaseURL. It is null when the view is not a
        // WebView or nothing was loaded that way.
        ShadowWebView.LoadDataWithBaseURL data = view instanceof WebView ? shadowOf((WebView) view).getLastLoadDataWithBaseURL() : null;
        return data == null ? null : data.data;
    }
}
