/*
 * Checks, on the UI thread, that location services are on and that fine location permission is
 * held before the splash screen fetches a location. With services off, it shows a dialog whose
 * button records a refusal and sends hello without location, but only while the app is in the
 * foreground. With services on, no permission and no stored refusal, it shows either an
 * explanation dialog wired to LocationGrantListener and LocationRefuseListener or the system
 * prompt. Both of these report to fragment.permissionCallback. With services on and the permission
 * held or already refused, run does nothing.
 */
package app.browser;

import android.content.DialogInterface;
import android.util.Log;

import androidx.core.app.ActivityCompat;

import app.config.AppPrefs;
import app.util.DialogUtils;
import app.util.PermissionUtils;

import welbemex.kurogo.activity.ModuleActivity;
import welbemex.kurogo.application.KurogoApplication;

public class LocationCheckTask implements Runnable {

    public final SplashFragment fragment;
    public final ModuleActivity activity;

    public LocationCheckTask(SplashFragment fragment, ModuleActivity activity) {
        this.fragment = fragment;
        this.activity = activity;
    }

    @Override
    public void run() {
        if (!PermissionUtils.isLocationEnabled(activity)) {
            DialogUtils.showLocationServicesDialog(activity,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            // In the background the dialog is only dismissed. No refusal is stored
                            // and no hello is sent.
                            if (KurogoApplication.isInForeground()) {
                                Log.w(SplashFragment.TAG, "continue without location services/permission");
                                AppPrefs.putGlobalBoolean("locationPermissionsRefused", true);
                                // The hello is sent for the currently resumed page, cast to
                                // ModuleActivity, not for the activity this task was built with.
                                SplashFragment.startHelloTask((ModuleActivity) KurogoApplication.instance.resumedPage);
                            }
                        }
                    });
        } else if (!PermissionUtils.hasPermission(activity, android.Manifest.permission.ACCESS_FINE_LOCATION) &&
                !AppPrefs.getGlobalBoolean("locationPermissionsRefused", false)) {
            // When shouldShowRequestPermissionRationale returns true, an explanation dialog comes before the system request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(activity, android.Manifest.permission.ACCESS_FINE_LOCATION)) {
                DialogUtils.showLocationPermissionDialog(activity,
                        new LocationGrantListener(this),
                        new LocationRefuseListener(this));
            } else {
                // first message, without explanation
                PermissionUtils.requestPermission(activity, android.Manifest.permission.ACCESS_FINE_LOCATION, fragment.permissionCallback);
            }
        }
    }
}
