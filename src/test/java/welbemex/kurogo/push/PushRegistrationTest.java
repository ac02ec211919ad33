package welbemex.kurogo.push;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.List;

import app.config.AppPrefs;
import welbemex.kurogo.AppRun;
import welbemex.kurogo.notifications.KurogoFirebaseListenerService;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Job 23: the messaging token (as the messaging library hands it to the service) is registered after hello. */
@RunWith(RobolectricTestRunner.class)
@Config(application = AppRun.class)
public class PushRegistrationTest {
    @Test
    public void tokenIsRegisteredAndDeviceStored() {
        Robolectric.setupService(KurogoFirebaseListenerService.class).onNewToken("token-abc");
        AppRun.launch();

        assertTrue(AppRun.until(() -> AppPrefs.getGlobalString("notifications.pass_key", null) != null));
        List<String> registers = AppRun.server.requestsTo("/notifications/register.json");
        assertEquals(1, registers.size());
        assertTrue(registers.get(0), registers.get(0).contains("device_token=token-abc"));
        String deviceId = AppPrefs.getGlobalString("notifications.device_id", null);
        assertArrayEquals(new String[]{"token-abc", AppPrefs.getGlobalString("notifications.pass_key", null)},
                AppRun.server.devices.get(deviceId));
    }
}
