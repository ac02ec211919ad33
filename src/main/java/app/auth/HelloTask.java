/*
 * Runs hello off the main thread and then starts the loading that depends on it. doInBackground
 * gives up when the activity is gone or another hello is loading. Otherwise it sets
 * HelloRequest.loading, fetches the URL through CacheChecker and passes the response to
 * HelloRequest.handleResponse, cancelling the task on failure so that onPostExecute does not run.
 * onPostExecute fills missing SiteManager state and registers the activity as menu and theme
 * listener. It then enqueues the follow-up requests, lets a showing splash fragment continue, may
 * start continuous location and dispatches helloEvents last. activityRef and pendingParams are
 * static, so each new task overwrites the activity and params that every task sees.
 */
package app.auth;

import android.Manifest;
import android.os.AsyncTask;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import app.browser.HelloCallback;
import app.browser.SplashFragment;
import app.config.AppPrefs;
import app.error.AppError;
import app.location.theme.LocationTracker;
import app.location.theme.SiteManager;
import app.location.theme.SiteTheme;
import app.page.headers.Menu;
import app.util.PermissionUtils;

import java.lang.ref.WeakReference;
import java.util.List;
import java.util.Map;

import kotlin.Unit;

import okhttp3.Response;

import welbemex.kurogo.activity.ModuleActivity;
import welbemex.kurogo.application.KurogoApplication;

public class HelloTask extends AsyncTask<Void, Void, Void> {

    /**
     * The reference is weak so a finished activity can be collected, and doInBackground treats a
     * cleared reference as cancellation.
     */
    public static WeakReference<AppCompatActivity> activityRef;
    /**
     * Only the two-argument constructor sets it and nothing here clears it, so later tasks made
     * without params keep using the last ones.
     */
    public static Map<String, List<String>> pendingParams;


    public static final String TAG = HelloTask.class.getSimpleName();

    public HelloRequest request;

    public Response response;
    public HelloTask(AppCompatActivity activity, Map<String, List<String>> params) {
        this.request = new HelloRequest();
        pendingParams = params;
        activityRef = new WeakReference<>(activity);
    }

    public HelloTask(AppCompatActivity activity) {
        this.request = new HelloRequest();
        activityRef = new WeakReference<>(activity);
    }

    public HelloTask(SplashFragment fragment) {
        this.request = new HelloRequest();

        // The splash fragment receives parse errors through SiteManager.callbacks; it is never removed
        // here.
        SiteManager.callbacks.add(fragment);
        activityRef = new WeakReference<>((AppCompatActivity) fragment.getActivity());
    }

    @Override
    protected Void doInBackground(Void... voids) {

        AppCompatActivity activity  = activityRef.get();
        // Returning here leaves loading untouched, since the flag belongs to the hello that is
        // already running.
        if (activity == null || HelloRequest.loading) {
            Log.e(TAG, "hello cancelled");
            cancel(true);
            return null;
        }
        HelloRequest.loading = true;

        if (pendingParams != null) {
            // The same params are later applied to the sites, site config and navigation requests
            // in onPostExecute.
            request.urlBuilder.setParams(pendingParams);
        }

        request.contextRef = new WeakReference<>(activity);
        response = CacheChecker.check(activity, request.getUrl());

        if (KurogoInterceptor.isEmptyOrTimeout(response)) {
            HelloRequest.loading = false;
            // a missing response still shows the error below; a 504 (closed) is not handled
            if (response != null) {
                cancel(true);
                return null;
            }
        }

        // No response: an error is shown only when the network is connected, and retryNeeded makes hello
        // run again later.
        if (response == null) {
            Log.e(TAG, "hello cancelled");
            if (KurogoApplication.instance.isConnected()) {
                AppError.showError(activity);
            }

            HelloRequest.retryNeeded = true;
            cancel(true);
        } else {
            // retryNeeded is cleared before handleResponse, which sets it again when it drops a
            // response in the background.
            HelloRequest.retryNeeded = false;
            // handleResponse returns true for any successful status, so a body that failed to
            // parse still goes on to onPostExecute.
            if (!request.handleResponse(response)) {
                cancel(true);
            }
            // as in HelloRequest.onResponse: the failure path of handleResponse leaves loading set
            HelloRequest.loading = false;
        }

        return null;
    }

    @Override
    protected void onPostExecute(Void aVoid) {
        super.onPostExecute(aVoid);

        // readyFlag is set only after a response came back.
        if (this.response != null) {
            KurogoApplication.readyFlag = true;
        } else {
            return;
        }

        // With legacy navigation, every missing SiteManager field is filled through its getter.
        // Otherwise only the theme, the home navigation flag and the group links are looked up
        // here.
        if (AppPrefs.isUseLegacyNavigation()) {

            if (SiteManager.deployHash == null) {
                if (AppPrefs.isUseLegacyNavigation() && SiteManager.deployHash == null) {
                    // The deploy hash is restored from the "LastKnownDeployHash" preference when
                    // it is not in memory.
                    String lastDeployHash = SiteManager.getPreference("LastKnownDeployHash", null);
                    if (lastDeployHash != null) {
                        SiteManager.deployHash = lastDeployHash;
                    }
                }
            }

            if (SiteManager.stateHash == null) {
                SiteManager.getStateHash();
            }

            if (SiteManager.siteConfigApiHash == null) {
                SiteManager.getSiteConfigApiHash();
                SiteManager.getSiteTheme();
                SiteManager.getSiteHomeHasNavigation();
                SiteManager.getNavigationGroupLinks();
            }

            if (SiteManager.navigationMenu == null) {
                SiteManager.getNavigationMenu();
                if (SiteManager.navigationMenu != null) {
                    Menu currentNavigationMenu = SiteManager.navigationMenu;
                }
            }

            if (SiteManager.userMenu == null) {
                SiteManager.getUserMenu();
                if (SiteManager.userMenu != null) {
                    Menu currentUserMenu = SiteManager.userMenu;
                }
            }


            if (SiteManager.unreadMessageCount == null) {
                SiteManager.getUnreadMessageCount();
            }

            if (SiteManager.messagingModuleId == null) {
                SiteManager.getMessagingModuleId();
            }

        }else {

            if (SiteManager.siteTheme == null) {
                SiteManager.getSiteTheme();
            }

            if (SiteManager.siteHomeHasNavigation == null) {
                SiteManager.getSiteHomeHasNavigation();
            }

            if (SiteManager.navigationGroupLinks == null) {
                SiteManager.getNavigationGroupLinks();
            }

        }

        // A cleared reference gives null, which fails both instanceof checks, so no listener is
        // added.
        AppCompatActivity activity = activityRef.get();
        if (activity instanceof SiteManager.MenuListener) {
            SiteManager.addMenuListener((SiteManager.MenuListener) activity);
        }

        if (activity instanceof SiteTheme.ThemeListener) {
            SiteTheme.addListener((SiteTheme.ThemeListener) activity);
        }

        BaseRequest siteConfigRequest;
        BaseRequest sitesRequest;
        NavigationRequest navigationRequest;
        DeviceRegistrationRequest dRegReq;
        // The non-legacy path always enqueues all four requests. pendingParams go to three of them
        // but not to device registration, and NavigationRequest.enqueue drops the call if a
        // navigation request is already loading.
        if (!AppPrefs.isUseLegacyNavigation()) {
            siteConfigRequest = new SiteConfigRequest();
            sitesRequest = new SitesRequest();
            navigationRequest = new NavigationRequest();
            dRegReq  = new DeviceRegistrationRequest(
                    KurogoApplication.instance,"register");

            if (pendingParams != null) {
                sitesRequest.urlBuilder.setParams(pendingParams);
                siteConfigRequest.urlBuilder.setParams(pendingParams);
                navigationRequest.urlBuilder.setParams(pendingParams);
            }

            sitesRequest.enqueue();
            siteConfigRequest.enqueue();
            navigationRequest.enqueue();
            dRegReq.enqueue();

            HelloRequest.loading = false;

        }else {
            // determine if there are any nav related parts missing
            if (SiteManager.getSiteTheme() == null
                    || SiteManager.getSiteHomeHasNavigation() == null
                    || SiteManager.getNavigationGroupLinks() == null) {
                // we need to enqueue the site config request
                siteConfigRequest = new SiteConfigRequest();
                siteConfigRequest.enqueue();
            }

            if (SiteManager.getNavigationMenu() == null) {

                (new MenuRequest("navigation")).enqueue();
            }

            if (SiteManager.getUserMenu() == null) {

                (new MenuRequest("user")).enqueue();
            }

            dRegReq  = new DeviceRegistrationRequest(
                    KurogoApplication.instance,"register");

            dRegReq.enqueue();
        }
        // let a splash fragment that is showing continue
        Fragment contentFg = request.getContentFragment();
        // The splash fragment is resumed on the UI thread only while its activity exists and is
        // not finishing.
        if (contentFg != null && SplashFragment.TAG.equals(contentFg.getTag())) {
            SplashFragment splashFragment = (SplashFragment) contentFg;
            ModuleActivity moduleActivity = (ModuleActivity) splashFragment.getActivity();
            if (moduleActivity != null && !moduleActivity.isFinishing()) {
                moduleActivity.runOnUiThread(new HelloCallback(splashFragment, moduleActivity));
            }

        }

        // Unlike the capabilities handling in HelloRequest.handle, this start also requires the
        // fine location permission; the flag checked is the one handle stored.
        if (AppPrefs.getAppPrefs() != null &&
                AppPrefs.getAppPrefs().getBoolean("AppRequiresGeolocation", false) &&
                !LocationTracker.getInstance().needsLocation() &&
                PermissionUtils.hasPermission(KurogoApplication.instance, Manifest.permission.ACCESS_FINE_LOCATION)) {
            // start continuous
            LocationTracker.getInstance().startContinuousUpdates();
        }

        // notify listeners that hello has finished
        KurogoApplication.instance.helloEvents.dispatch(Unit.INSTANCE);
    }
}
