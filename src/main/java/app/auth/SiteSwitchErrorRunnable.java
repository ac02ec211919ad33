/*
 * Shows an error dialog on the given activity when a site switch fails, using the
 * site-switch-failed title and description strings; clicking the dialog's button resets the site
 * through SiteManager and then starts a new HelloTask for the same activity.
 */
package app.auth;

import android.content.DialogInterface;

import androidx.appcompat.app.AppCompatActivity;

import app.location.theme.SiteManager;
import app.util.DialogUtils;

import edu.mbl.m.R;

    /**
     * Shows an AlertDialog for failed Hello call during site switch
     */
    public class SiteSwitchErrorRunnable implements Runnable {

        public final AppCompatActivity activity;

        public SiteSwitchErrorRunnable(HelloRequest request, AppCompatActivity activity) {
            this.activity = activity;
        }

        @Override
        public void run() {
            // Only the positive button is given a listener, so the reset and retry happen only
            // when that button is clicked.
            DialogUtils.showAlertDialog(activity, activity.getString(R.string.error_site_switch_failed), activity.getString(R.string.error_site_switch_failed_description),
                    DialogInterface.BUTTON_POSITIVE, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int which) {
                            // The site is reset before the new HelloTask starts.
                            SiteManager.resetSite();
                            new HelloTask(activity).execute(new Void[0]);
                        }
                    });
        }
    }
