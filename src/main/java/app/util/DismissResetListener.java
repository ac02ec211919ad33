/*
 * Shared dismiss listener that sets DialogUtils.dialogShowing to false and urlParams to null
 * whenever its dialog closes.
 */
package app.util;

import android.content.DialogInterface;

public final class DismissResetListener implements DialogInterface.OnDismissListener {
  public static final DismissResetListener INSTANCE = new DismissResetListener();

  @Override
  public final void onDismiss(DialogInterface dialogInterface) {
    DialogUtils.dialogShowing = false;
    DialogUtils.urlParams = null;
  }
}
