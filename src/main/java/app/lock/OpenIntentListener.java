/*
 * Dialog click listener that, whichever button was pressed, starts the controller's security
 * settings intent from the given activity when the controller reports it available; otherwise the
 * click does nothing.
 */
package app.lock;

import android.content.DialogInterface;

import androidx.appcompat.app.AppCompatActivity;

public final class OpenIntentListener implements DialogInterface.OnClickListener {
    public final AppLockUi controller;
    public final AppCompatActivity activity;

    public OpenIntentListener(AppLockUi appLockUi, AppCompatActivity activity) {
        this.controller = appLockUi;
        this.activity = activity;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int which) {
        if (controller.isSecuritySettingsAvailable()) {
            activity.startActivity(controller.securitySettingsIntent.getValue());
        }
    }
}
