/*
 * Captures an activity and a message and, when run, works on that activity's views and shows a
 * Toast, so it belongs on the UI thread.
 */
package app.fragment;

import android.widget.Toast;

import app.browser.WebViewFragment;

import welbemex.kurogo.activity.ModuleActivity;

/**
 * Clears the loading indicator and refreshes a visible current fragment, then shows the message as
 * a short toast.
 */
public final class ToastRunnable implements Runnable {
    public final ModuleActivity activity;
    public final String message;

    public ToastRunnable(ModuleActivity moduleActivity, String message) {
        this.activity = moduleActivity;
        this.message = message;
    }

    @Override
    public final void run() {
        ModuleActivity moduleActivity = this.activity;
        String message = this.message;
        moduleActivity.setLoadingIndicator(false);
        WebViewFragment currentFragment = moduleActivity.getCurrentFragment();
        // Reduces to a non-null, visible fragment; a missing or hidden fragment is not refreshed,
        // but the toast still shows.
        if (!(currentFragment == null || !currentFragment.isVisible() || currentFragment == null || currentFragment == null)) {
            // Called directly as a refresh, outside the fragment lifecycle.
            currentFragment.onResume();
        }
        Toast.makeText(moduleActivity, message, Toast.LENGTH_SHORT).show();
    }
}
