package welbemex.kurogo.lock;

import android.content.DialogInterface;
import android.os.Looper;

import androidx.appcompat.app.AlertDialog;
import androidx.biometric.BiometricPrompt;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowBiometricPrompt;
import org.robolectric.shadows.ShadowDialog;

import java.util.Collections;

import welbemex.kurogo.AppRun;
import welbemex.kurogo.activity.ModuleActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Job 22: the lock outlives the process: an app started with a locked authority stored (as a login left it) covers
 * its first screen and asks for biometrics; a prompt cancelled by the system offers retry or sign-out, and sign-out
 * runs the authority's logout before unlocking.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = AppLockAtStartTest.SignedInRun.class)
public class AppLockAtStartTest {
    /** The app as a previous run with a login left it. */
    public static class SignedInRun extends AppRun {
        @Override
        public void onCreate() {
            getSharedPreferences("edu.mbl.m.GlobalPrefs", 0).edit()
                    .putStringSet("app-lock-kgoAuthorities", Collections.singleton("campus"))
                    .putLong("app-lock-timeout-campus", 300).commit();
            super.onCreate();
            getSharedPreferences("edu.mbl.m.GlobalPrefs", 0).edit()
                    .putString("logout-token-campus", server.url() + "/kurogo/logout.json").commit();
        }
    }

    @Test
    public void lockedFromStartUntilSignedOut() {
        ModuleActivity activity = AppRun.launch().get();
        assertTrue(AppLockTest.locked());
        AppLockTest.showPrompt(activity);
        assertNotNull(AppLockTest.cover(activity));

        ShadowBiometricPrompt.authenticateCurrentSessionWithError(BiometricPrompt.ERROR_CANCELED, "canceled");
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(AppLockTest.locked());
        AlertDialog choice = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(choice.isShowing());
        choice.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        assertTrue(AppLockTest.steps(() -> !AppLockTest.locked() && AppLockTest.cover(activity) == null));
        assertEquals(1, AppRun.server.requestsTo("/kurogo/logout.json").size());
    }
}
