/*
 * Tests the timed app lock. After the app is launched and ready, two locked authorities are
 * stored, and the activity is backgrounded until the lock engages. The test then checks that Back
 * and a user-cancelled prompt keep the app locked, while a successful biometric clears both the
 * lock and the cover. The package-private helpers read the lock state from the application's lock
 * repository and the cover fragment from the activity, and AppLockSignOutTest reuses them.
 */
package welbemex.kurogo.lock;

import android.content.DialogInterface;
import android.os.Looper;

import androidx.appcompat.app.AlertDialog;
import androidx.biometric.BiometricPrompt;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowBiometricPrompt;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.Arrays;
import java.util.HashSet;
import java.util.function.BooleanSupplier;

import app.config.AppPrefs;
import welbemex.kurogo.AppRun;
import welbemex.kurogo.activity.ModuleActivity;
import welbemex.kurogo.application.KurogoApplication;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Job 22: signed-in authorities with lock timeouts (as a login leaves it in the global prefs); after the timeout in
 * the background (the smallest timeout) the screen is covered and asks for biometrics; Back and a cancelled prompt leave it locked; only a
 * successful biometric unlocks.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = AppRun.class)
public class AppLockTest {
    @Test
    public void lockedAfterTimeoutInBackgroundUntilBiometricSucceeds() throws Exception {
        ActivityController<ModuleActivity> controller = AppRun.launch();
        ModuleActivity activity = controller.get();
        // Waiting for readyFlag first means the lock settings below are written after start-up has
        // finished.
        assertTrue(AppRun.until(() -> KurogoApplication.readyFlag));
        // Of the two timeouts the smaller one applies: campus at 1 s, not library at 900 s. So the
        // lock engages about a second after the stop.
        AppPrefs.getGlobalPrefs().edit()
                .putStringSet("app-lock-kgoAuthorities", new HashSet<>(Arrays.asList("campus", "library")))
                .putLong("app-lock-timeout-library", 900)
                .putLong("app-lock-timeout-campus", 1).commit();

        controller.pause().stop();
        assertTrue(AppRun.until(() -> locked()));
        controller.restart().resume();
        showPrompt(activity);
        assertNotNull(cover(activity));

        // Back neither removes the cover nor unlocks
        cover(activity).requireDialog().onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(locked());
        assertNotNull(cover(activity));

        // a cancelled prompt asks again (retry), still locked
        ShadowBiometricPrompt.authenticateCurrentSessionWithError(BiometricPrompt.ERROR_USER_CANCELED, "cancel");
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(locked());
        AlertDialog retry = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(retry.isShowing());
        retry.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        showPrompt(activity);
        assertTrue(locked());

        // Only this success unlocks. AppRun.until then waits for the lock state to clear and the
        // cover fragment to be removed.
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
        assertTrue(AppRun.until(() -> !locked() && cover(activity) == null));
    }

    /**
     * Reads the lock state from the application singleton's repository, so it reflects the
     * app-wide lock rather than one activity's.
     */
    static boolean locked() {
        return KurogoApplication.instance.appLockRepository.getLockState().isLocked();
    }

    /**
     * Finds the cover by its fragment tag. A fragment that is not a DialogFragment, or is no
     * longer added, counts as absent and gives null.
     */
    static DialogFragment cover(ModuleActivity activity) {
        Fragment fragment = activity.getSupportFragmentManager().findFragmentByTag("obscure_screen_dialog");
        return fragment instanceof DialogFragment && fragment.isAdded() ? (DialogFragment) fragment : null;
    }

    /** Runs the lock screen's steps (the cover, its 500 ms pause) until the biometric prompt is up. */
    static void showPrompt(ModuleActivity activity) {
        assertTrue(steps(() -> ShadowBiometricPrompt.getCurrentPrompt() != null));
    }

    /** Like AppRun.until, and also moves the main looper's clock on (the lock screen waits 500 ms). */
    static boolean steps(BooleanSupplier condition) {
        // Each round advances the main looper's clock by 100 ms, then sleeps 25 ms of real time so
        // background threads can progress. 200 rounds give 20 s of looper time and about 5 s of
        // waiting before it returns false. An interrupt also returns false.
        for (int i = 0; i < 200; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            if (condition.getAsBoolean()) return true;
            try {
                Thread.sleep(25);
            } catch (InterruptedException e) {
                return false;
            }
        }
        return false;
    }
}
