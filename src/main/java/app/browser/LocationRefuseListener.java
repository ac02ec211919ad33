/*
 * Negative button of the location explanation dialog. It stores the refusal in global prefs,
 * dismisses the dialog, then sends hello without location for the task's activity.
 */
package app.browser;

import android.content.DialogInterface;

import app.config.AppPrefs;

public class LocationRefuseListener implements DialogInterface.OnClickListener {
    public final LocationCheckTask task;

    public LocationRefuseListener(LocationCheckTask task) {
        this.task = task;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        AppPrefs.putGlobalBoolean("locationPermissionsRefused", true);
        dialog.dismiss();
        SplashFragment.startHelloTask(task.activity);
    }
}
