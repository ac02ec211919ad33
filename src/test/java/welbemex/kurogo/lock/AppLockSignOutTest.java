/*
 * Tests that the app lock survives a restart and that every way out of a failed unlock signs the
 * authority out. A test Application subclass seeds the global prefs with a locked authority and
 * its logout URL around the normal start, so the first screen is already locked. The single test
 * then walks three sign-out paths in order: a system-cancelled prompt answered with sign-out, a
 * biometric lockout, and a device that cannot authenticate. Each later path re-arms the lock
 * through lockInBackground. The logout request count on the shared test server rises by one per
 * path, so the paths must run in this order.
 */
package welbemex.kurogo.lock;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.hardware.biometrics.BiometricManager;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;

import androidx.appcompat.app.AlertDialog;
import androidx.biometric.BiometricPrompt;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBiometricManager;
import org.robolectric.shadows.ShadowBiometricPrompt;
import org.robolectric.shadows.ShadowDialog;

import java.util.Collections;

import app.config.AppPrefs;
import welbemex.kurogo.AppRun;
import welbemex.kurogo.activity.ModuleActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Job 22: the lock outlives the process: an app started with a locked authority stored (as a login left it) covers
 * its first screen and asks for biometrics; a prompt cancelled by the system offers retry or sign-out, and sign-out
 * runs the authority's logout API before unlocking. A biometric lockout signs out too; a device without biometrics
 * signs out and shows the dialog offering the security settings.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = AppLockSignOutTest.SignedInRun.class)
public class AppLockSignOutTest {
    /** The app as a previous run with a login left it. */
    public static class SignedInRun extends AppRun {
        /**
         * Runs as the test's Application. The lock prefs are committed before super.onCreate() so
         * the app starts with campus already locked, with a 300 s timeout. The logout URL is
         * written after it, built from AppRun's server.
         */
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
    public void lockedFromStartAndSignOutPaths() throws Exception {
        // The app starts locked without any time in the background. showPrompt advances the lock
        // screen's delay until the biometric prompt exists, and the cover fragment is expected by
        // then.
        ActivityController<ModuleActivity> controller = AppRun.launch();
        ModuleActivity activity = controller.get();
        assertTrue(AppLockTest.locked());
        AppLockTest.showPrompt(activity);
        assertNotNull(AppLockTest.cover(activity));

        // ERROR_CANCELED is the system's cancel, not the user's. After idling, the lock must still
        // hold and the latest dialog must be the retry-or-sign-out choice.
        ShadowBiometricPrompt.authenticateCurrentSessionWithError(BiometricPrompt.ERROR_CANCELED, "canceled");
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(AppLockTest.locked());
        AlertDialog choice = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(choice.isShowing());
        // The negative button is sign-out. steps keeps moving the looper clock until the lock and
        // cover are both gone. Exactly one logout request must have reached the server before the
        // signed-out login page's fragment appears.
        choice.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        assertTrue(AppLockTest.steps(() -> !AppLockTest.locked() && AppLockTest.cover(activity) == null));
        assertEquals(1, AppRun.server.requestsTo("/kurogo/logout.json").size());
        assertTrue(AppRun.until(() -> activity.getCurrentFragment() != null
                && String.valueOf(activity.getCurrentFragment().getTag()).contains("/login/signedout")));

        // lockout
        lockInBackground(controller);
        // ERROR_LOCKOUT signs out with no choice dialog: the lock clears, the second logout call
        // arrives, and campus is removed from the locked authorities set.
        AppLockTest.showPrompt(activity);
        ShadowBiometricPrompt.authenticateCurrentSessionWithError(BiometricPrompt.ERROR_LOCKOUT, "lockout");
        assertTrue(AppRun.until(() -> !AppLockTest.locked() && AppLockTest.cover(activity) == null));
        assertEquals(2, AppRun.server.requestsTo("/kurogo/logout.json").size());
        assertFalse(AppPrefs.getGlobalPrefs().getStringSet("app-lock-kgoAuthorities", Collections.emptySet()).contains("campus"));

        // no biometrics enrolled: signed out, and the dialog offers the settings
        BiometricManager biometrics = activity.getSystemService(BiometricManager.class);
        ((ShadowBiometricManager) Shadow.extract(biometrics)).setCanAuthenticate(false);
        // With setCanAuthenticate(false) set just above, the device cannot use biometrics. A
        // resolvable security settings activity is registered so the dialog's settings button has
        // an activity to start.
        ResolveInfo settings = new ResolveInfo();
        settings.activityInfo = new ActivityInfo();
        settings.activityInfo.packageName = "com.android.settings";
        settings.activityInfo.name = "SecuritySettings";
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(new Intent(Settings.ACTION_SECURITY_SETTINGS), settings);
        // Re-locking now signs out at once: no prompt is ever created, the third logout call
        // arrives, and an AlertDialog is left showing.
        lockInBackground(controller);
        assertTrue(AppLockTest.steps(() -> !AppLockTest.locked() && ShadowDialog.getLatestDialog() instanceof AlertDialog
                && ShadowDialog.getLatestDialog().isShowing()));
        assertEquals(3, AppRun.server.requestsTo("/kurogo/logout.json").size());
        assertNull(ShadowBiometricPrompt.getCurrentPrompt());
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The positive button must be visible and, once clicked and the looper idled, must start
        // the security settings action; the negative button must also exist.
        assertEquals(View.VISIBLE, dialog.getButton(DialogInterface.BUTTON_POSITIVE).getVisibility());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Settings.ACTION_SECURITY_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
        assertNotNull(dialog.getButton(DialogInterface.BUTTON_NEGATIVE));
    }

    /** A signed-in authority with a 1 s lock timeout, as a login leaves it; then the app goes to the background and back. */
    private static void lockInBackground(ActivityController<ModuleActivity> controller) {
        // Rewrites the prefs a login leaves, because the earlier sign-out dropped campus from the
        // set, this time with a 1 s timeout instead of 300 s. Stopping the activity lets
        // AppRun.until wait out that second until the lock engages, and restart/resume brings the
        // app back to the locked screen.
        AppPrefs.getGlobalPrefs().edit()
                .putStringSet("app-lock-kgoAuthorities", Collections.singleton("campus"))
                .putLong("app-lock-timeout-campus", 1)
                .putString("logout-token-campus", AppRun.server.url() + "/kurogo/logout.json").commit();
        controller.pause().stop();
        assertTrue(AppRun.until(AppLockTest::locked));
        controller.restart().resume();
    }
}
