/*
 * Hands the service a token before launch, then waits for a pass key in the global preferences as
 * the sign that registration finished. Exactly one register request must have carried the token,
 * and the server must keep the token and pass key under the stored device id. The page's WebView
 * is then fed a link of type app with a site switch. That link must empty the server's device list
 * through one unregister request carrying that device id.
 */
package welbemex.kurogo.push;

import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.List;

import app.config.AppPrefs;
import edu.mbl.m.R;
import welbemex.kurogo.AppRun;
import welbemex.kurogo.activity.ModuleActivity;
import welbemex.kurogo.notifications.KurogoFirebaseListenerService;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Job 23: the messaging token (as the messaging library hands it to the service) is registered after hello, the
 * device id and pass key are kept; the app's reset unregisters the device with them.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = AppRun.class)
public class PushRegistrationTest {
    @Test
    public void tokenIsRegisteredAndDeviceStored() {
        Robolectric.setupService(KurogoFirebaseListenerService.class).onNewToken("token-abc");
        ModuleActivity activity = AppRun.launch().get();

        assertTrue(AppRun.until(() -> AppPrefs.getGlobalString("notifications.pass_key", null) != null));
        List<String> registers = AppRun.server.requestsTo("/notifications/register.json");
        assertEquals(1, registers.size());
        assertTrue(registers.get(0), registers.get(0).contains("device_token=token-abc"));
        String deviceId = AppPrefs.getGlobalString("notifications.device_id", null);
        // The server's entry for the device is the pair token, pass key, so both values must match
        // what the app stored.
        assertArrayEquals(new String[]{"token-abc", AppPrefs.getGlobalString("notifications.pass_key", null)},
                AppRun.server.devices.get(deviceId));

        // the app's reset link (a page link of type app) unregisters the device
        assertTrue(AppRun.until(() -> activity.findViewById(R.id.boringWebViewWV) instanceof WebView));
        WebView page = activity.findViewById(R.id.boringWebViewWV);
        // The link goes straight to the WebView client, as a tap on it would; its return value is
        // not checked, only the unregister that follows.
        shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page,
                AppRun.server.url() + "/news/?_kgourl_siteswitch=main&_kgourl_type=app");
        assertTrue(AppRun.until(() -> AppRun.server.devices.isEmpty()));
        List<String> unregisters = AppRun.server.requestsTo("/notifications/unregister.json");
        assertEquals(1, unregisters.size());
        assertTrue(unregisters.get(0).contains("device_id=" + deviceId));
    }
}
