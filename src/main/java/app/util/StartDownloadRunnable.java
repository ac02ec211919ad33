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
    // Duration 0 is Toast.LENGTH_SHORT; the loading indicator is hidden once the download starts.
    Toast.makeText(activity, activity.getResources().getString(R.string.toast_starting_download), 0).show();
    activity.setLoadingIndicator(false);
  }
}
