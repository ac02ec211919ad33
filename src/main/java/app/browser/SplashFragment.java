/*
 * Drives the splash screen until the home page loads. When online, it either fetches a location in
 * a coroutine or sends hello at once; when offline, it loads a cached home page if there is one.
 * Results come back through onError (SiteManager.Callback), through permissionCallback after a
 * permission prompt, and through onLocationChanged, which feeds handleLocation. From these it
 * sends hello with or without location, or calls loadHomeScreen. The helper classes call back into
 * loadHomeScreen, startHelloTask, onRetryClicked and permissionCallback. These paths share
 * retryPending, the locationPermissionsRefused global pref and a tag on the splash background view
 * that stops a second home page load.
 */
package app.browser;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;

import com.google.android.gms.location.LocationListener;

import kotlin.coroutines.EmptyCoroutineContext;
import kotlinx.coroutines.BuildersKt;
import kotlinx.coroutines.CoroutineStart;
import kotlinx.coroutines.GlobalScope;

import java.util.List;

import app.auth.CacheChecker;
import app.auth.HelloRequest;
import app.auth.HelloTask;
import app.config.AppPrefs;
import app.error.AppError;
import app.error.JsonError;
import app.fragment.ModuleNavigator;
import app.fragment.PageLoader;
import location.RequestLocationCoroutineKt;
import app.location.theme.LocationTracker;
import app.location.theme.SiteManager;
import app.util.DialogUtils;
import app.util.PermissionUtils;
import app.util.PermissionRequest.PermissionCallback;

import edu.mbl.m.R;

import welbemex.kurogo.activity.ErrorActivity;
import welbemex.kurogo.activity.ModuleActivity;
import welbemex.kurogo.application.KurogoApplication;

public class SplashFragment extends Fragment implements SiteManager.Callback, LocationListener {
    /**
     * HelloCallback and LocationCheckTask also log under this tag.
     */
    public static String TAG = SplashFragment.class.getSimpleName();

    /**
     * Set in onPause and cleared by onRetryClicked, so retry clicks start at most one HelloTask for each
     * time onPause has run or an error dialog was shown.
     */
    public boolean retryPending = false;

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.splash, container, false);
    }

    @Override
    public void onViewCreated(final View view, Bundle savedInstanceState) {

        // getContext() is null when the fragment is not attached. In that case, as when offline,
        // the cached home page branch below runs.
        if (getContext() != null && KurogoApplication.isNetworkConnected(getContext())) {

            boolean useFusedLocationProvider = false;
            Context context = getContext();
            if (context != null) {
                LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
                // The location check runs only when the arguments are null or its
                // "shouldCheckLocationBeforeHello" value is not false, and fine location is
                // already granted. If any test fails, useFusedLocationProvider stays false and
                // HelloTask starts at once.
                if ((getArguments() == null || getArguments().getBoolean("shouldCheckLocationBeforeHello", true))
                        && PermissionUtils.hasPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) && locationManager != null) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                        // From API 28 the single isLocationEnabled flag decides. Older versions
                        // count location as on when the enabled providers include GPS or network.
                        useFusedLocationProvider = locationManager.isLocationEnabled();
                    } else {
                        List<String> providers = locationManager.getProviders(true);
                        useFusedLocationProvider = providers.contains(LocationManager.GPS_PROVIDER)
                                || providers.contains(LocationManager.NETWORK_PROVIDER);
                    }
                }
            }

            if (useFusedLocationProvider) {
                // Fetch the current location in a coroutine, the handler continues the startup
                final LocationHandler handler = new LocationHandler(this);
                // GlobalScope is not tied to this fragment's lifecycle, so the coroutine is not
                // cancelled when the view goes away; the handler receives the outcome.
                BuildersKt.launch(GlobalScope.INSTANCE, EmptyCoroutineContext.INSTANCE, CoroutineStart.DEFAULT,
                        (scope, continuation) -> RequestLocationCoroutineKt.requestLocationCoroutine(handler, context, 10000L, continuation));
            } else {
                // When HelloRequest.loading is true, no HelloTask is started here, and the splash
                // relies on that earlier request.
                if (!HelloRequest.loading) {
                    new HelloTask(this).execute();
                }
            }
        } else {
            // Offline with no cached copy of homeUrl, nothing loads and the splash stays up with
            // its animation running.
            if (!TextUtils.isEmpty(SiteManager.homeUrl)
                && CacheChecker.isCached(SiteManager.homeUrl)) {
                PageLoader.loadHomePage((ModuleActivity) getActivity());
                Log.w(TAG, "load home screen from cache");
            }
        }
        // Runs on both the online and the offline paths. The splashBusyBox background is cast to
        // AnimationDrawable, so the layout must give it one.
        if (getActivity() != null) {
            ((ModuleActivity) getActivity()).getToolbar().setTag(R.id.loginLoader, null);
            ((AnimationDrawable) getActivity().findViewById(R.id.splashBusyBox).getBackground()).start();
        }
    }

    @Override
    public void onError(final AppError error) {
        error.toString();
        final ModuleActivity activity = (ModuleActivity)getActivity();
        // Errors that arrive after detaching, or while the activity is finishing, are dropped.
        if (activity == null || activity.isFinishing()) {
            return;
        }
        switch (error.code) {
            // Code 113 is only logged; no dialog or retry follows.
            case 113:
                Log.w(TAG, "not connected error");
                break;

            // For code 9 the choice between a permission prompt and loading the home page is made
            // on the UI thread.
            case 9:
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The permission is offered when it was never recorded in the permission
                        // prefs or shouldShowRequestPermissionRationale returns true. If it is already held, the homepage
                        // loads as for a refusal.
                        if ((getContext() != null && !AppPrefs.getGlobalPrefs().contains(Manifest.permission.ACCESS_FINE_LOCATION))
                                || ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.ACCESS_FINE_LOCATION)) {
                            if (!PermissionUtils.hasPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION)) {
                                Log.e(TAG, "site change callback, request location permission");
                                PermissionUtils.requestPermission((AppCompatActivity) getActivity(), Manifest.permission.ACCESS_FINE_LOCATION, permissionCallback);
                                // Returning here leaves the rest to permissionCallback: onGranted
                                // goes on to fetch a location, and onDenied stores the refusal or
                                // asks again.
                                return;
                            }
                        }
                        Log.w(TAG, "location denied");
                        loadHomeScreen(activity);
                    }
                });
                break;
            default:
                // Only an error with code 114 opens ErrorActivity. While the app is in the
                // background the error is only logged.
                if (error.code == 114) {
                    Log.w(TAG, "template for error");
                    if (!KurogoApplication.isInForeground()) {
                        Log.w(ModuleNavigator.TAG,"cannot display error: " + error.message);

                    } else {
                        // ErrorActivity receives the layout, an optional title and an HTML page
                        // built from message and detail.
                        Intent intent = new Intent(activity, ErrorActivity.class);
                        intent.putExtra("LayoutResource", R.layout.activity_error);

                        if (error.message != null) {
                            intent.putExtra("error_title", error.message);
                        }
                        // Example: message "Down" with null detail builds
                        // "<html><head><title>Down</title></head><body></body></html>"; null parts
                        // are simply left out.
                        StringBuilder errorHtml = new StringBuilder();
                        errorHtml.append("<html><head><title>");
                        if (error.message != null) {
                            errorHtml.append(error.message);
                        }
                        errorHtml.append("</title></head><body>");
                        if (error.getDetail() != null) {
                            errorHtml.append(error.getDetail());
                        }
                        errorHtml.append("</body></html>");
                        intent.putExtra("error_html", errorHtml.toString());
                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        activity.startActivity(intent);
                    }
                } else {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // No error dialog is shown while HelloRequest.loading is set.
                            if (!HelloRequest.loading) {
                                // An empty or null message or detail falls back to the generic
                                // connection strings, so the dialog always has a title and a body.
                                String title = (TextUtils.isEmpty(error.message))
                                        ? getString(R.string.error_connection_not_established) : error.message;
                                String message = (TextUtils.isEmpty(error.getDetail()))
                                        ? getString(R.string.error_connection_not_established_detail)
                                        : error.getDetail();
                                AlertDialog dialog =
                                        DialogUtils.createDialog((ModuleActivity) getActivity(), title, message);
                                // Retry and Cancel both end in onRetryClicked; Cancel first resets
                                // the site through RetryDialogListener.
                                dialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.common_retry),
                                        new RetryClickListener(SplashFragment.this));
                                dialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(android.R.string.cancel),
                                        new RetryDialogListener(SplashFragment.this, dialog));
                                // each dialog shown may start one retry (not only after a pause)
                                retryPending = true;
                                dialog.show();
                            }
                        }
                    });
                }
                break;
        }
    }

    /**
     * Loads the home page at most once per splash background view: the first load tags the view
     * with true, and later calls see the tag and return. If the view is gone or homeUrl is empty,
     * nothing happens and the tag stays unset, so a later call can still load.
     */
    public void loadHomeScreen(ModuleActivity activity) {
        if (activity.findViewById(R.id.splashBackground) != null
                && activity.findViewById(R.id.splashBackground).getTag() == null
                && !TextUtils.isEmpty(SiteManager.homeUrl)) {
            activity.findViewById(R.id.splashBackground).setTag(true);
            // Set before loadHomePage so that call sees it.
            PageLoader.useCommitNow = true;
            PageLoader.loadHomePage(activity);
        }
    }

    /**
     * Receives the answer to each fine location request in these files: from onError,
     * HelloCallback, LocationCheckTask and LocationGrantListener.
     */
    public PermissionCallback permissionCallback = new PermissionCallback() {
        @Override
        public void onDenied() {
            Log.w(TAG, "user refused location permission");

            final ModuleActivity activity = (ModuleActivity)getActivity();
            if (activity == null || activity.isFinishing()) {
                return;
            }
            // When shouldShowRequestPermissionRationale returns true, an explanation dialog can ask again, and its other
            // button stores the refusal and sends hello without location. Otherwise the refusal is
            // stored directly, hello is sent and the homepage loads.
            if (ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.ACCESS_FINE_LOCATION)) {
                DialogUtils.showLocationPermissionDialog(activity,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                // Asking again reuses this same callback, so another denial
                                // returns to onDenied and may show the dialog once more.
                                PermissionUtils.requestPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION, permissionCallback);
                            }
                        }, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                AppPrefs.putGlobalBoolean("locationPermissionsRefused", true);
                                dialog.dismiss();
                                startHelloTask(activity);
                            }
                        });
            } else {
                // With no rationale, the hello without location and the home page load both start
                // here; the tag check in loadHomeScreen stops a later call from loading twice.
                AppPrefs.putGlobalBoolean("locationPermissionsRefused", true);
                startHelloTask(activity);
                loadHomeScreen(activity);
            }
        }

        @Override
        public void onGranted() {
            // Clearing the stored refusal means the checks in HelloCallback and LocationCheckTask
            // no longer treat location as refused.
            AppPrefs.putGlobalBoolean("locationPermissionsRefused", false);
            // With a null location, handleLocation asks LocationTracker for a fix and passes this
            // fragment as the listener, so a fix comes back through onLocationChanged.
            handleLocation(null);
        }
    };

    /**
     * Static, so that dialog listeners holding only an activity can call it. It builds location
     * parameters from a null location and does nothing when the activity is null or finishing.
     */
    public static void startHelloTask(ModuleActivity activity) {
        if (activity != null && !activity.isFinishing()) {
            new HelloTask(activity, LocationTracker.locationParams(null)).execute();
        }
    }

    /**
     * Unregisters from SiteManager.callbacks so site changes no longer reach this fragment.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        SiteManager.callbacks.remove(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        retryPending = true;
    }

    /**
     * The dialog is always dismissed. The request repeats only while getActivity() is non-null, isAdded() is true
     * and retryPending is set.
     */
    public void onRetryClicked(DialogInterface dialog) {
        dialog.dismiss();
        if (getActivity() != null && isAdded() && retryPending) {
            new HelloTask(this).execute();
            retryPending = false;
            Log.e(TAG, "retry");
        }
    }

    /**
     * When services are off or the permission is missing, the checks and prompts go through
     * LocationCheckTask on the UI thread. Otherwise LocationTracker is asked directly, with this
     * fragment as the listener.
     */
    public void requestLocation() {
        final ModuleActivity activity = (ModuleActivity)getActivity();
        if (activity == null || activity.isFinishing()) {
            return;
        }
        if (!PermissionUtils.isLocationEnabled(activity) || !PermissionUtils.hasPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION)) {
            getActivity().runOnUiThread(new LocationCheckTask(SplashFragment.this, activity));
        } else {
            LocationTracker.getInstance().requestLocation(activity, SplashFragment.this);
        }
    }

    /**
     * With location services off, hello is sent without location. With a location, site info is
     * saved and hello is sent with it. With null, a fix is requested, and continuous updates start
     * when the app requires geolocation and needsLocation() is false.
     */
    public void handleLocation(Location location) {
        ModuleActivity activity = (ModuleActivity)getActivity();
        if (activity == null || activity.isFinishing()) {
            return;
        }
        if (!PermissionUtils.isLocationEnabled(activity)) {
            startHelloTask(activity);
        } else {
            if (location != null) {
                SiteManager.saveSiteInfo();
                // The task is built with the resumed page, not with this fragment's activity.
                new HelloTask(KurogoApplication.instance.resumedPage, LocationTracker.locationParams(location)).execute();
            } else {
                LocationTracker.getInstance().requestLocation(getActivity(), this);
                // Start continuous update
                if (AppPrefs.getAppPrefs() != null && AppPrefs.getAppPrefs().getBoolean("AppRequiresGeolocation", false)
                        && !LocationTracker.getInstance().needsLocation()) {
                    LocationTracker.getInstance().startContinuousUpdates();
                }
            }
        }
    }

    @Override
    public void onLocationChanged(Location location) {
        // Each non-null fix that arrives while services are on and the activity is live starts
        // another HelloTask.
        handleLocation(location);
    }
}
