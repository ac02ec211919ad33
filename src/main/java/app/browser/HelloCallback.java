/*
 * Runs after the hello exchange and decides whether the splash screen can go on to the home page
 * or must first ask for fine location permission. If geolocation is not required, or the
 * permission is held or was refused before, it calls loadHomeScreen. Otherwise it shows either an
 * explanation dialog or the system prompt. Answers to either one go to fragment.permissionCallback
 * or to a fresh hello sent without location.
 */
package app.browser;

import android.Manifest;
import android.content.DialogInterface;
import android.util.Log;

import androidx.core.app.ActivityCompat;

import app.config.AppPrefs;
import app.util.DialogUtils;
import app.util.PermissionUtils;

import welbemex.kurogo.activity.ModuleActivity;

public class HelloCallback implements Runnable {

    public final SplashFragment fragment;
    public final ModuleActivity activity;

    public HelloCallback(SplashFragment fragment, ModuleActivity activity) {
        this.fragment = fragment;
        this.activity = activity;
    }

    @Override
    public void run() {
        // Null app prefs do not count as "geolocation not required". In that case control falls
        // through to the permission checks below.
        if (AppPrefs.getAppPrefs() != null && !AppPrefs.getAppPrefs().getBoolean("AppRequiresGeolocation", false)) {
            fragment.loadHomeScreen(activity);

        } else if (PermissionUtils.hasPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION) ||
                AppPrefs.getGlobalBoolean("locationPermissionsRefused", false)) {
            // While DialogUtils reports a dialog showing, the home screen is not loaded, and
            // nothing in this method tries again later.
            if (!DialogUtils.dialogShowing) {
                fragment.loadHomeScreen(activity);
            }
        } else {
            Log.e(SplashFragment.TAG, "OKHello callback, location permission request");

            if (ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.ACCESS_FINE_LOCATION)) {
                DialogUtils.showLocationPermissionDialog(activity,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                PermissionUtils.requestPermission(activity, android.Manifest.permission.ACCESS_FINE_LOCATION, fragment.permissionCallback);
                            }
                        }, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // The refusal is stored before the new hello starts, so later runs
                                // take the branch above instead of asking again.
                                AppPrefs.putGlobalBoolean("locationPermissionsRefused", true);
                                dialog.dismiss();
                                SplashFragment.startHelloTask(activity);
                            }
                        });
            } else {
                // first message, without explanation
                PermissionUtils.requestPermission(activity, android.Manifest.permission.ACCESS_FINE_LOCATION, fragment.permissionCallback);
            }
        }
    }
}
