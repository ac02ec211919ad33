/*
 * Click listener that dismisses the dialog and opens the system wireless settings from the given
 * activity. Unlike the settings listeners in DialogUtils, it does not finish the activity.
 */
package app.util;

import android.content.DialogInterface;
import android.content.Intent;

import welbemex.kurogo.activity.ModuleActivity;

public class WirelessSettingsListener implements DialogInterface.OnClickListener {
  public final ModuleActivity activity;
  
  public WirelessSettingsListener(ModuleActivity activity) { this.activity = activity; }
  
  @Override
  public void onClick(DialogInterface dialogInterface, int which) {
    dialogInterface.dismiss();
    this.activity.startActivity(new Intent("android.settings.WIRELESS_SETTINGS"));
  }
}
