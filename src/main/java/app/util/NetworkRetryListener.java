/*
 * Click listener for a network retry button. It dismisses the dialog, then finishes the activity
 * if there is still no network, or else calls ModuleNavigator.showSplash with true.
 */
package app.util;

import android.content.DialogInterface;

import app.fragment.ModuleNavigator;

import welbemex.kurogo.activity.ModuleActivity;
import welbemex.kurogo.application.KurogoApplication;

public class NetworkRetryListener implements DialogInterface.OnClickListener {
  public final ModuleActivity activity;
  
  public NetworkRetryListener(ModuleActivity activity) { this.activity = activity; }
  
  @Override
  public void onClick(DialogInterface dialogInterface, int which) {
    dialogInterface.dismiss();
    if (!KurogoApplication.isNetworkConnected(this.activity)) {
      this.activity.finish();
      return;
    } 
    ModuleNavigator.showSplash(this.activity, true);
  }
}
