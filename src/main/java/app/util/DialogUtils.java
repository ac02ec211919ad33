/*
 * Builds and shows alert dialogs and toasts on the current activity, and holds shared click
 * listeners that dismiss a dialog or open system settings. Dialogs made for a ModuleActivity are
 * added to its mDialogs list. Most callers take an activity, but the settings listeners and
 * showToast reach the page through KurogoApplication.instance.resumedPage, so a page must be
 * resumed when they run. UrlDialogRunnable sets dialogShowing to true when it shows a dialog, and
 * DismissResetListener clears both dialogShowing and urlParams on dismiss.
 */
package app.util;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import app.auth.HelloTask;
import app.config.AppPrefs;

import edu.mbl.m.R;

import java.util.Map;

import welbemex.kurogo.activity.ModuleActivity;
import welbemex.kurogo.application.KurogoApplication;

public class DialogUtils {
  public static final String LOG_TAG = "h";
  
  /**
   * Shared listener whose only action is to dismiss the clicked dialog.
   */
  public static final DialogInterface.OnClickListener dismissListener = new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialogInterface, int which) { dialogInterface.dismiss(); }
    };
  
  /**
   * Volatile, so a write on one thread is seen on others. It is true while a dialog shown by
   * UrlDialogRunnable is open.
   */
  public static volatile boolean dialogShowing;
  
  /**
   * Dismisses the dialog, opens the system location source settings from the resumed page, then
   * finishes that page. resumedPage must be non-null when the button is clicked.
   */
  public static final DialogInterface.OnClickListener locationSettingsListener = new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialogInterface, int which) {
        dialogInterface.dismiss();
        Intent intent = new Intent("android.settings.LOCATION_SOURCE_SETTINGS");
        KurogoApplication.instance.resumedPage.startActivity(intent);
        KurogoApplication.instance.resumedPage.finish();
      }
    };
  
  /**
   * Used by showLocationPermissionDialog when the system will not show a permission rationale, so
   * the permission can only be granted from the app's details screen in settings.
   */
  public static final DialogInterface.OnClickListener openSettingsListener = new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialogInterface, int which) {
        dialogInterface.dismiss();
        Intent intent = new Intent("android.settings.APPLICATION_DETAILS_SETTINGS");
        // A "package" URI with this app's own package name points the settings screen at this app.
        intent.setData(Uri.fromParts("package", KurogoApplication.instance.getPackageName(), null));
        KurogoApplication.instance.resumedPage.startActivity(intent);
        KurogoApplication.instance.resumedPage.finish();
      }
    };
  
  /**
   * Volatile shared map that DismissResetListener sets back to null when a dialog is dismissed.
   */
  public static volatile Map<String, String> urlParams;
  
  /**
   * Picks the layout from which strings are empty. ("Error", "") gives no title and "Error" as the
   * message. ("Error", "Failed") gives both a title and a message. ("", "Failed") gives the
   * message only.
   */
  public static AlertDialog.Builder buildAlert(Context context, String title, String message) {
    AlertDialog.Builder builder = new AlertDialog.Builder(context);
    // With no message, the title text is shown as the message
    if (TextUtils.isEmpty(message)) {
      builder.setMessage(title);
      return builder;
    } 
    if (!TextUtils.isEmpty(title)) {
      builder.setTitle(title);
      builder.setMessage(message);
      return builder;
    } 
    builder.setMessage(message);
    return builder;
  }
  
  /**
   * Sets the title and message even when they are null. Dialogs for a ModuleActivity are recorded
   * in its mDialogs.
   */
  public static AlertDialog createDialog(AppCompatActivity activity, String title, String message) {
    AlertDialog.Builder builder = new AlertDialog.Builder(activity);
    builder.setTitle(title);
    builder.setMessage(message);
    AlertDialog dialog = builder.create();
    if (activity instanceof ModuleActivity)
      ((ModuleActivity)activity).mDialogs.add(dialog); 
    return dialog;
  }
  
  /**
   * Does nothing when the title is null or the activity is null or finishing. An icon is set only
   * when iconId > 0, so showMessage's -1 shows none.
   */
  public static void showAlertDialog(final AppCompatActivity activity, String title, String message, int iconId, DialogInterface.OnClickListener listener) {
    if (title != null && activity != null && !activity.isFinishing()) {
      AlertDialog.Builder builder = buildAlert(activity, title, message);
      if (iconId > 0) {
        builder.setIcon(iconId);
      }
      String okText = activity.getString(android.R.string.ok);
      // Without a listener, OK restarts the hello request
      DialogInterface.OnClickListener okListener = listener == null ? new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialogInterface, int which) {
            dialogInterface.dismiss();
            new HelloTask(activity).execute(new Void[0]);
          }
        } : listener;
      builder.setPositiveButton(okText, okListener);
      AlertDialog dialog = builder.create();
      if (activity instanceof ModuleActivity) {
        ((ModuleActivity)activity).mDialogs.add(dialog);
      }
      dialog.show();
    }
  }
  
  /**
   * The body text depends on the AppRequiresGeolocation pref and on whether a rationale may be
   * shown. For example, with the pref true and no rationale allowed, it shows the no-retry body
   * with a Settings button bound to openSettingsListener.
   */
  public static void showLocationPermissionDialog(AppCompatActivity activity, DialogInterface.OnClickListener retryListener, DialogInterface.OnClickListener continueListener) {
    AlertDialog dialog;
    // A missing AppPrefs counts the same as a pref of false.
    if (AppPrefs.getAppPrefs() != null && AppPrefs.getAppPrefs().getBoolean("AppRequiresGeolocation", false)) {
      String permissionRequired;
      if (ActivityCompat.shouldShowRequestPermissionRationale(activity, "android.permission.ACCESS_FINE_LOCATION")) {
        permissionRequired = activity.getString(R.string.location_perm_rqrd_body);
      } else {
        permissionRequired = activity.getString(R.string.location_perm_rqrd_body_no_retry);
      } 
      dialog = createDialog(activity, activity.getString(R.string.location_title), permissionRequired);
    } else {
      dialog = createDialog(activity, activity.getString(R.string.location_title), activity.getString(R.string.location_perm_body));
    } 
    dialog.setButton(DialogInterface.BUTTON_NEGATIVE, activity.getString(R.string.btn_continue), continueListener);
    // Retry is offered only while the system still allows a rationale; otherwise the positive
    // button opens the app settings.
    if (ActivityCompat.shouldShowRequestPermissionRationale(activity, "android.permission.ACCESS_FINE_LOCATION")) {
      dialog.setButton(DialogInterface.BUTTON_POSITIVE, activity.getString(R.string.common_retry), retryListener);
    } else {
      dialog.setButton(DialogInterface.BUTTON_POSITIVE, activity.getString(R.string.common_settings), openSettingsListener);
    } 
    // Touching outside does not close the dialog, so the user has to pick a button or press back.
    dialog.setCanceledOnTouchOutside(false);
    dialog.show();
  }
  
  /**
   * Continue is passed to the caller's listener, and Settings opens the location source settings
   * and finishes the resumed page.
   */
  public static void showLocationServicesDialog(AppCompatActivity activity, DialogInterface.OnClickListener continueListener) {
    AlertDialog dialog = createDialog(activity, activity.getString(R.string.location_services_title), activity.getString(R.string.location_services_rqrd_body));
    dialog.setButton(DialogInterface.BUTTON_NEGATIVE, activity.getString(R.string.btn_continue), continueListener);
    dialog.setButton(DialogInterface.BUTTON_POSITIVE, activity.getString(R.string.common_settings), locationSettingsListener);
    dialog.setCanceledOnTouchOutside(false);
    dialog.show();
  }
  
  /**
   * Passes a null listener, so pressing OK runs HelloTask again. A null title means nothing is
   * shown.
   */
  public static void showMessage(AppCompatActivity activity, String title, String message) {
    showAlertDialog(activity, title, message, -1, null);
  }
  
  /**
   * Returns without showing anything when the app is not in the foreground. The toast is posted to
   * the resumed page's UI thread, so this can be called from any thread, and the application is
   * used as the context.
   */
  public static void showToast(final String message, final int duration) {
    if (!KurogoApplication.isInForeground())
      return; 
    KurogoApplication.instance.resumedPage.runOnUiThread(new Runnable() {
          @Override
          public void run() { Toast.makeText(KurogoApplication.instance, message, duration).show(); }
        });
  }
}
