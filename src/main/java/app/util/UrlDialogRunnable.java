/*
 * Builds and shows a dialog described by a string-keyed map: title, message, cancelButtonTitle,
 * cancelButtonURL, confirmButtonTitle and confirmButtonWebURL. Cancelling or the negative button
 * parses cancelButtonURL into a MutableUrl using KgoUrlCreator's app and base URL functions. It
 * then starts a hello or locate-site request, passing the location params merged with the URL's
 * params. The confirm button may switch site, or start the same requests without extra params. The
 * dialog is shown only on a live resumed page, and on dismiss DismissResetListener resets
 * DialogUtils' shared state.
 */
package app.util;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;

import app.auth.HelloRequest;
import app.auth.HelloTask;
import app.auth.LocateSiteTask;
import app.fragment.ModuleNavigator;
import app.links.KgoUrlCreator;
import app.links.MutableUrl;
import app.location.theme.LocationTracker;

import welbemex.kurogo.activity.ModuleActivity;
import welbemex.kurogo.application.KurogoApplication;

public class UrlDialogRunnable implements Runnable {
  /**
   * Raw map whose values are cast to String or CharSequence when read. A missing key reads as
   * null, which counts as empty.
   */
  public final HashMap params;
  
  public UrlDialogRunnable(HashMap params) { this.params = params; }
  
  @Override
  public void run() {
    // The dialog is tied to the resumed page as it is at the moment run() executes.
    AlertDialog dialog = DialogUtils.createDialog(KurogoApplication.instance.resumedPage, (String)this.params.get("title"), (String)this.params.get("message"));
    // Declared final so the negative button below can send its click through this same cancel
    // path.
    final DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
        @Override
        public void onCancel(DialogInterface dialogInterface) {
          dialogInterface.dismiss();
          // With no cancelButtonURL, cancelling only dismisses the dialog.
          if (!TextUtils.isEmpty((CharSequence)UrlDialogRunnable.this.params.get("cancelButtonURL"))) {
            String url = (String)UrlDialogRunnable.this.params.get("cancelButtonURL");
            // KgoUrlCreator must be initialized first. Otherwise the checked Exception is thrown
            // unchecked by sneakyThrow and leaves the cancel callback.
            if (KgoUrlCreator.getAppUrl == null || KgoUrlCreator.getBaseUrl == null) {
              throw sneakyThrow(new Exception("KgoUrlCreator.init() must be called before calling create()"));
            }
            MutableUrl mutableUrl = null;
            if (url != null) {
              Function0<String> getAppUrl = KgoUrlCreator.getAppUrl;
              Function0<String> getBaseUrl = KgoUrlCreator.getBaseUrl;
              mutableUrl = new MutableUrl(url, getAppUrl, getBaseUrl);
            }
            if (mutableUrl != null) {
              String path = mutableUrl.getPath();
              if (path != null) {
                // Each non-null URL param is put into the map from getLocationParams() as a
                // single-element list.
                Map map = LocationTracker.getInstance().getLocationParams();
                // A null result from getLocationParams is replaced with an empty map, so the URL
                // params are still sent.
                if (map == null) map = new HashMap();
                // A failure while copying params stops the copy, but the request below still goes
                // out with whatever entries were added.
                try {
                  for (String key : mutableUrl.getParams().keySet()) {
                    String value = mutableUrl.getParam(key);
                    if (value != null) {
                      map.put(key, Collections.singletonList(value));
                    } 
                  } 
                } catch (Exception exception) {
                  exception.toString();
                } 
                // The endpoint is found by a substring match on the path. A hello request is
                // skipped while HelloRequest.loading is set.
                if (path.contains("/kurogo/hello.json")) {
                  if (!HelloRequest.loading) {
                    AppCompatActivity page = KurogoApplication.instance.resumedPage;
                    new HelloTask(page, map).execute(new Void[0]);
                  } 
                } else if (path.contains("/kurogo/locatesite.json")) {
                  AppCompatActivity page = KurogoApplication.instance.resumedPage;
                  final LocateSiteTask task = new LocateSiteTask(page, map);
                  // Once the site is located, show the splash screen again
                  task.listeners.addListener(new Function1<Unit, Unit>() {
                        @Override
                        public Unit invoke(Unit value) {
                          // The listener removes itself first, so it acts once for this task.
                          task.listeners.removeListener(this);
                          AppCompatActivity resumedPage = KurogoApplication.instance.resumedPage;
                          // resumedPage is read again when the callback fires, and splash is shown
                          // only if that page is a ModuleActivity.
                          if (resumedPage instanceof ModuleActivity) {
                            ModuleNavigator.showSplash((ModuleActivity)resumedPage, false);
                          } 
                          return Unit.INSTANCE;
                        }
                      });
                  // The listener is registered before execute, so a task that finishes quickly is
                  // not missed.
                  task.execute(new Void[0]);
                } 
              } 
            } 
          } 
        }
      };
    // Since the dialog is cancelable, the back key also reaches this cancel listener.
    dialog.setOnCancelListener(onCancelListener);
    dialog.setCancelable(true);
    // A negative button is added only when cancelButtonTitle is non-empty. It routes through the
    // cancel listener rather than duplicating its logic.
    if (!TextUtils.isEmpty((CharSequence)this.params.get("cancelButtonTitle")))
      dialog.setButton(DialogInterface.BUTTON_NEGATIVE, (CharSequence)this.params.get("cancelButtonTitle"), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int which) {
              onCancelListener.onCancel(dialogInterface);
            }
          }); 
    // A positive button exists only when confirmButtonWebURL is non-empty, and its label comes
    // from confirmButtonTitle.
    if (!TextUtils.isEmpty((CharSequence)this.params.get("confirmButtonWebURL")))
      dialog.setButton(DialogInterface.BUTTON_POSITIVE, (CharSequence)this.params.get("confirmButtonTitle"), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int which) {
              dialogInterface.dismiss();
              String url = (String)UrlDialogRunnable.this.params.get("confirmButtonWebURL");
              if (KgoUrlCreator.getAppUrl == null || KgoUrlCreator.getBaseUrl == null) {
                throw sneakyThrow(new Exception("KgoUrlCreator.init() must be called before calling create()"));
              }
              MutableUrl mutableUrl = null;
              if (url != null) {
                Function0<String> getAppUrl = KgoUrlCreator.getAppUrl;
                Function0<String> getBaseUrl = KgoUrlCreator.getBaseUrl;
                mutableUrl = new MutableUrl(url, getAppUrl, getBaseUrl);
              }
              if (mutableUrl != null) {
                // A site switch cancels any running LocateSiteTask, hands the URL to
                // ModuleNavigator.switchSite, and returns without starting other requests.
                if (mutableUrl.isSiteSwitch()) {
                  AsyncTask currentTask = LocateSiteTask.currentTask;
                  if (currentTask != null) {
                    currentTask.cancel(true);
                  }
                  ModuleNavigator.switchSite(KurogoApplication.instance.resumedPage, mutableUrl);
                  Log.w(DialogUtils.LOG_TAG, "site switch time");
                  return;
                } 
                String path = mutableUrl.getPath();
                if (path != null) {
                  // Unlike the cancel path, these tasks are started without a params map.
                  if (path.contains("/kurogo/hello.json")) {
                    if (!HelloRequest.loading) {
                      AppCompatActivity page = KurogoApplication.instance.resumedPage;
                      new HelloTask(page).execute(new Void[0]);
                    } 
                  } else if (path.contains("/kurogo/locatesite.json")) {
                    AppCompatActivity page = KurogoApplication.instance.resumedPage;
                    new LocateSiteTask(page).execute(new Void[0]);
                  } 
                } 
              } 
            }
          }); 
    // When the dialog closes, dialogShowing and urlParams are reset.
    dialog.setOnDismissListener(DismissResetListener.INSTANCE);
    Activity page = KurogoApplication.instance.resumedPage;
    // The dialog is shown only if a page is resumed and not finishing. dialogShowing is set just
    // before show.
    if (page != null && !page.isFinishing()) {
      DialogUtils.dialogShowing = true;
      dialog.show();
    } 
  }

  // Rethrows a checked exception without declaring it.
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
    // Because of erasure, the cast to T is not checked, so a checked exception passes the
    // compiler. The RuntimeException return type lets callers write "throw sneakyThrow(...)".
    throw (T) thrown;
  }
}
