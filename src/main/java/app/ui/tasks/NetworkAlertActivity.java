package app.ui.tasks;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.databinding.Observable;

import app.browser.ReloadableFragment;
import app.browser.WebViewFragment;
import app.config.AppPrefs;
import app.config.DeepLinkRouter;
import app.links.KgoUrlCreator;
import app.links.MutableUrl;
import app.location.theme.LocationTracker;
import app.module.ActivityLauncher;
import app.module.ServiceEntry;
import app.network.NetworkMonitor;
import app.util.NetworkRetryListener;
import app.util.PermissionRequest;
import app.util.PermissionUtils;
import app.util.WirelessSettingsListener;

import edu.mbl.m.R;

import welbemex.kurogo.activity.ModuleActivity;
import welbemex.kurogo.application.KurogoApplication;
import welbemex.kurogo.views.BottomBarLoader;

/**
 * This class is used in conjunction with {@link NetworkMonitor} to listen for changes to the
 * network and queue up the
 * {@link BackNavigationTask} or the {@link NetworkRefreshTask} on the UI thread when a callback
 * is received back from the {@link NetworkMonitor}.  This call is always associated with a
 * {@link ModuleActivity}
 */
public class NetworkAlertActivity extends AppCompatActivity {
    public static final String TAG = NetworkAlertActivity.class.getSimpleName();

    /**
     * Reacts only to property id 5; the sender must be a NetworkMonitor or the cast throws.
     * Connected posts a BackNavigationTask, disconnected the shared NetworkRefreshTask, both on
     * the current ModuleActivity's UI thread. With no such activity the event is dropped.
     */
    public Observable.OnPropertyChangedCallback stateListener = new Observable.OnPropertyChangedCallback() {
        @Override
        public void onPropertyChanged(Observable sender, int propertyId) {
            if (propertyId == 5) {
                NetworkMonitor monitor = (NetworkMonitor) sender;
                if (monitor.isConnected()) {
                    final ModuleActivity activity = currentModuleActivity();
                    if (activity != null) {
                        activity.runOnUiThread(new BackNavigationTask(activity));
                    }
                } else {
                    final Activity activity = currentModuleActivity();
                    if (activity != null) {
                        activity.runOnUiThread(NetworkRefreshTask.instance);
                    }
                }
            }
        }
    };


    /**
     * Intercept the activity result of the previously launched activity and hand it on as an
     * event to the listeners.
     *
     * @param requestCode The integer request code originally supplied to
     *                    startActivityForResult(), allowing you to identify who this
     *                    result came from.
     * @param resultCode The integer result code returned by the child activity
     *                   through its setResult().
     * @param data An Intent, which can return result data to the caller
     *               (various data can be attached to Intent "extras").
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        ActivityResult event =
                new ActivityResult(requestCode, resultCode, data);
        // Published after super has handled the result, so every listener sees each result.
        KurogoApplication.instance.activityResults.dispatch(event);
    }

    /**
     * The Activity's lifecycle method called when the activity is created.
     *
     * @param savedInstanceState bundle containing the instance state if present
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setStatusBarColor(Color.BLACK);
        // Each instance registers its own listener here and removes it in onDestroy.
        KurogoApplication.instance.networkMonitor.addOnPropertyChangedCallback(stateListener);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // unregister the state listener
        KurogoApplication.instance.networkMonitor.removeOnPropertyChangedCallback(this.stateListener);
    }


    /**
     * onRequestPermissionsResult is a core Android lifecycle method and is fired on receipt of the
     * user's response to a {@link Activity#requestPermissions(String[], int)} call.
     * @param requestCode the request code
     * @param permissions the permissions
     * @param grantResults granted results for the corresponding permissions which is either
     * {@link PackageManager#PERMISSION_GRANTED} or {@link PackageManager#PERMISSION_DENIED}.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults)
    {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        PermissionRequest pendingRequest = null;
        // The first pending request with this code is answered; later ones with the same code stay
        // queued.
        for (PermissionRequest request : PermissionUtils.pendingRequests) {
            if (request.requestCode == requestCode) {
                pendingRequest = request;
                break;
            }
        }
        if (pendingRequest != null) {
            // An empty result array counts as not granted.
            boolean allGranted = grantResults.length >= 1;
            for (int result : grantResults) {
                if (result != PackageManager.PERMISSION_GRANTED) {
                    allGranted = false;
                    break;
                }
            }
            if (allGranted) {
                pendingRequest.listener.onGranted();
            } else {
                pendingRequest.listener.onDenied();
            }
            // Removed after its listener runs, so each request is answered once.
            PermissionUtils.pendingRequests.remove(pendingRequest);
        } else {
            // A result with no pending request is only logged.
            Log.w("PermissionUtils", "stale permission request?");
        }
    }

    /**
     * Starts the location updates when the app requires geolocation and the permission is granted.
     */
    @Override
    public void onResume() {
        super.onResume();
        // Updates start only when geolocation is required, needsLocation is false, fine location
        // is granted and launch has finished.
        if (AppPrefs.getAppPrefs() != null
                && AppPrefs.getAppPrefs().getBoolean("AppRequiresGeolocation", false) &&
                !LocationTracker.getInstance().needsLocation()) {
            if (PermissionUtils.hasPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) &&
                    KurogoApplication.readyFlag) {
                LocationTracker.getInstance().startContinuousUpdates();
            }
        }
    }

    /**
     * Notifies the service of each active route that this activity has started.
     */
    @Override public void onStart() {
        super.onStart();
        // With no active routes nothing is notified.
        if (DeepLinkRouter.activeRoutes.size() > 0) {
            String pageUrl = null;
            ModuleActivity moduleActivity = null;
            if (this instanceof ModuleActivity) {
                moduleActivity = (ModuleActivity) this;
                // A page url is derived only for a ModuleActivity whose current
                // ReloadableFragment has a pending url; otherwise null is passed.
                WebViewFragment currentFragment = moduleActivity.getCurrentFragment();
                if (currentFragment instanceof ReloadableFragment) {
                    ReloadableFragment reloadableFragment = (ReloadableFragment) currentFragment;
                    if (reloadableFragment.pendingUrl != null) {
                        // The url creator must be initialised first; otherwise a checked exception
                        // escapes undeclared.
                        if (KgoUrlCreator.getAppUrl == null || KgoUrlCreator.getBaseUrl == null) {
                            throw sneakyThrow(new Exception(
                                    "KgoUrlCreator.init() must be called before calling create()"));
                        }
                        MutableUrl url = new MutableUrl(reloadableFragment.pendingUrl,
                                KgoUrlCreator.getAppUrl, KgoUrlCreator.getBaseUrl);
                        pageUrl = url.getUrl();
                    }
                }
            }
            for (ServiceEntry e : DeepLinkRouter.activeRoutes) {
                // Entries without a service are skipped; each service must be an ActivityLauncher
                // or the cast throws.
                if (e.service != null) {
                    ((ActivityLauncher) e.service).launch(this, pageUrl);
                }
            }
        }
    }

    /**
     * Returns the resumed activity only if it is a ModuleActivity that is not finishing; otherwise
     * null.
     */
    public static ModuleActivity currentModuleActivity() {
        Activity page = KurogoApplication.instance.resumedPage;
        if (page != null && !page.isFinishing() && (page instanceof ModuleActivity)) {
            return (ModuleActivity) page;
        }
        return null;
    }

    public static void hideNetworkAlert() {
        final Activity activity = currentModuleActivity();
        if (activity != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    BottomBarLoader loader = KurogoApplication.instance.bottomBarLoader;
                    // Only a visible loader is reset to Loading mode and hidden; a hidden one is
                    // untouched.
                    if (loader != null && loader.getVisibility() == View.VISIBLE) {
                        loader.setIndicatorMode(BottomBarLoader.IndicatorMode.Loading);
                        loader.setVisibility(View.GONE);
                    }
                }
            });
        }
    }

    /**
     * With a null activity nothing is shown.
     */
    public static void networkErrorAtLaunch(ModuleActivity activity) {
        Dialog networkAlert = KurogoApplication.instance.networkAlertDialog;
        // At most one launch error dialog: one already showing is kept.
        if (networkAlert != null && networkAlert.isShowing()) {
            return;
        }
        if (activity != null) {
            // Show network Alert (modal dialog)
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setTitle(R.string.error_not_connected);
            builder.setCancelable(false);
            builder.setMessage(R.string.error_not_connected_detail);
            // Both buttons are bound to this activity: WirelessSettingsListener on the positive
            // button, NetworkRetryListener on cancel.
            builder.setPositiveButton(R.string.common_settings, new WirelessSettingsListener(activity));
            builder.setNegativeButton(android.R.string.cancel, new NetworkRetryListener(activity));
            // Stored so the check above and BackNavigationTask can find and dismiss this dialog.
            KurogoApplication.instance.networkAlertDialog = builder.create();
            KurogoApplication.instance.networkAlertDialog.show();
        }
    }

    public static void showNetworkAlert() {
        final ModuleActivity activity = currentModuleActivity();
        if (activity != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    BottomBarLoader loader = KurogoApplication.instance.bottomBarLoader;
                    // Only a hidden loader is switched to Offline mode, so repeated loss events
                    // change nothing.
                    if (loader != null && loader.getVisibility() != View.VISIBLE) {
                        loader.setIndicatorMode(BottomBarLoader.IndicatorMode.Offline);
                        loader.setVisibility(View.VISIBLE);
                    }
                }
            });
        }
    }


    public static void showToastErrorFromCallback(final int message) {
        // Posted only while the app is in the foreground, through the resumed activity; message is
        // a string resource id.
        if (KurogoApplication.isInForeground()) {
            final Activity context = KurogoApplication.instance.resumedPage;
            context.runOnUiThread(new Runnable() {
                public void run() {
                    Toast.makeText(
                            KurogoApplication.instance,
                            message,
                            Toast.LENGTH_SHORT
                    ).show();
                }
            });
        }
    }

    // throws a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
