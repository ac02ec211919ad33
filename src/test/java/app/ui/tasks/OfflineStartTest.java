/*
 * Drives one app instance through several launches while controlling connectivity with
 * ShadowConnectivityManager, calling every registered NetworkCallback by hand after each change to
 * the active network info. Each step reads the application's shared networkAlertDialog and
 * bottomBarLoader fields. Site loads run on background threads, so the test waits with
 * AppRun.until, which idles the main looper and polls. The steps must run in this order: the
 * network info set before each launch or callback is what the app sees, and requests to
 * AppRun.server accumulate across steps.
 */
package app.ui.tasks;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWebView;

import edu.mbl.m.R;
import welbemex.kurogo.AppRun;
import welbemex.kurogo.activity.ModuleActivity;
import welbemex.kurogo.application.KurogoApplication;
import welbemex.kurogo.views.BottomBarLoader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 2: started with no network, the app asks for the network; when it returns the site resets and loads. */
@RunWith(RobolectricTestRunner.class)
@Config(application = AppRun.class)
public class OfflineStartTest {
    @Test
    public void offlineStartAsksForNetworkAndLoadsWhenItReturns() {
        KurogoApplication app = KurogoApplication.instance;
        ShadowConnectivityManager connectivity = shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE));
        // Null active network info means the app sees no connection from its first launch; it
        // stays null until connected() is set below.
        connectivity.setActiveNetworkInfo(null);

        // started offline: the "not connected" dialog; its retry while still offline closes the app
        ModuleActivity first = AppRun.launch().get();
        // Read through the application field after each launch, which is why dialog is reassigned
        // after the next launch.
        AlertDialog dialog = app.networkAlertDialog;
        assertTrue(dialog.isShowing());
        assertEquals(app.getString(R.string.error_not_connected), ((TextView) dialog.findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString());
        // Idling the main looper lets the work posted by the click run before the checks that the
        // dialog closed, the activity is finishing and no site request was made.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());
        assertTrue(first.isFinishing());
        assertTrue(AppRun.server.requests.isEmpty());

        // started again offline: Settings opens the wireless settings
        ModuleActivity activity = AppRun.launch().get();
        dialog = app.networkAlertDialog;
        assertTrue(dialog.isShowing());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The intent the activity asked to start, here the system wireless settings action.
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals("android.settings.WIRELESS_SETTINGS", settings.getAction());

        // the network returns: the site is reset and its home page loaded
        connectivity.setActiveNetworkInfo(connected());
        for (ConnectivityManager.NetworkCallback callback : connectivity.getNetworkCallbacks()) {
            callback.onAvailable(ShadowNetwork.newInstance(1));
        }
        assertTrue(AppRun.until(() -> String.valueOf(html(activity)).contains("Welcome, guest")));
        // Exactly one hello.json request shows the site loaded once after the reset and that the
        // earlier offline launches made none.
        assertEquals(1, AppRun.server.requestsTo("/kurogo/hello.json").size());

        // lost while the site is up: the offline bar shows; back again: it goes
        connectivity.setActiveNetworkInfo(null);
        for (ConnectivityManager.NetworkCallback callback : connectivity.getNetworkCallbacks()) {
            callback.onLost(ShadowNetwork.newInstance(1));
        }
        shadowOf(Looper.getMainLooper()).idle();
        BottomBarLoader bar = app.bottomBarLoader;
        // After onLost and an idle the bottom bar is visible in Offline mode; a later onAvailable
        // with a connection hides it again.
        assertEquals(View.VISIBLE, bar.getVisibility());
        assertEquals(BottomBarLoader.IndicatorMode.Offline, bar.getIndicatorMode());
        connectivity.setActiveNetworkInfo(connected());
        for (ConnectivityManager.NetworkCallback callback : connectivity.getNetworkCallbacks()) {
            callback.onAvailable(ShadowNetwork.newInstance(1));
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.GONE, bar.getVisibility());

        // started offline once more, the network is back before the retry: retry shows the splash, which loads the site
        connectivity.setActiveNetworkInfo(null);
        ModuleActivity again = AppRun.launch().get();
        AlertDialog retry = app.networkAlertDialog;
        assertTrue(retry.isShowing());
        // The connection returns without any callback being called, so only the retry's own check
        // can find it; the activity then stays open instead of finishing as in the first step.
        connectivity.setActiveNetworkInfo(connected());
        retry.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        assertTrue(AppRun.until(() -> String.valueOf(html(again)).contains("Welcome, guest")));
        assertFalse(again.isFinishing());
    }

    /**
     * A connected, available Wi-Fi NetworkInfo with subtype 0.
     */
    static NetworkInfo connected() {
        return ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
    }

    /**
     * Returns the HTML last passed to the page's web view through loadDataWithBaseURL. It returns
     * null when the view is missing, is not a WebView, or has loaded nothing yet; callers wrap the
     * result in String.valueOf so contains stays false until content arrives.
     */
    static String html(ModuleActivity activity) {
        Object view = activity.findViewById(R.id.boringWebViewWV);
        ShadowWebView.LoadDataWithBaseURL data = view instanceof WebView ? shadowOf((WebView) view).getLastLoadDataWithBaseURL() : null;
        return data == null ? null : data.data;
    }
}
