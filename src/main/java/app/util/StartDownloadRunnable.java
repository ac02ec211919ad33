/*
 * When run, shows a short starting-download toast and turns off the activity's loading indicator.
 * A Toast needs a looper thread, so this runs on the UI thread.
 */
package app.util;

import android.widget.Toast;

import edu.mbl.m.R;

import welbemex.kurogo.activity.ModuleActivity;

public final class StartDownloadRunnable implements Runnable {
  public StartDownloadRunnable(ModuleActivity activity) {
    this.activity = activity;
  }
  
  public final ModuleActivity activity;

  @Override
  public final void run() {
    // The loading indicator is hidden once the download starts.
    Toast.makeText(activity, activity.getResources().getString(R.string.toast_starting_download), Toast.LENGTH_SHORT).show();
    activity.setLoadingIndicator(false);
  }
}
