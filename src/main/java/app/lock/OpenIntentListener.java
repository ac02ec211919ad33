package app.lock;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;

import androidx.appcompat.app.AppCompatActivity;

public final class OpenIntentListener implements DialogInterface.OnClickListener {
    public final AppLockUi controller;
    public final AppCompatActivity activity;

    public OpenIntentListener(AppLockUi appLockUi, AppCompatActivity activity) {
        this.controller = appLockUi;
        this.activity = activity;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int i) {
        AppLockUi appLockUi = this.controller;
        // AppCompatActivity is an Activity subtype.
        Activity activity = this.activity;
        // When the settings screen is unavailable, the click starts nothing.
        if (appLockUi.isSecuritySettingsAvailable()) {
            activity.startActivity((Intent) appLockUi.securitySettingsIntent.getValue());
        }
    }
}
