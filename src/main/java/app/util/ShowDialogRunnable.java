/*
 * Shows the wrapped dialog when run, so showing it can be posted to a thread's queue.
 */
package app.util;

import android.app.Dialog;

public class ShowDialogRunnable implements Runnable {
  public final Dialog dialog;
  
  public ShowDialogRunnable(Dialog dialog) {
    this.dialog = dialog;
  }
  
  @Override
  public void run() {
    this.dialog.show();
  }
}
