/*
 * Positive button of the location explanation dialog. It dismisses the dialog, then asks the
 * system for fine location permission and sends the answer to the owning fragment's
 * permissionCallback.
 */
package app.browser;

import android.content.DialogInterface;

import app.util.PermissionUtils;

public class LocationGrantListener implements DialogInterface.OnClickListener {
    public final LocationCheckTask task;

    public LocationGrantListener(LocationCheckTask task) {
        this.task = task;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
        PermissionUtils.requestPermission(task.activity, android.Manifest.permission.ACCESS_FINE_LOCATION,
                task.fragment.permissionCallback);
    }
}
