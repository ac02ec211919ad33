/*
 * Keeps one shared location fix for the app and passes it either to a one-time listener or to a
 * site lookup. A lazily created singleton owns a static Play services client, and that client's
 * connection callbacks and location updates all come back to that instance. requestLocation serves
 * a fix under five minutes old at once. Otherwise it parks the listener in a static field and asks
 * for updates, directly when connected or through onConnected after connecting. onLocationChanged
 * hands a fix to the parked listener once, or, when none is parked, saves it and starts a site
 * lookup unless the same lookup URL is already pending.
 */
package app.location.theme;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.IntentSender;
import android.content.SharedPreferences;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;
import android.util.Log;

import com.google.android.gms.location.LocationRequest;

import androidx.fragment.app.FragmentActivity;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.FusedLocationProviderApi;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationServices;

import app.auth.BaseRequest;
import app.auth.LocateSiteRequest;
import app.auth.LocateSiteTask;
import app.config.AppPrefs;
import app.util.PermissionUtils;
import app.util.ShowDialogRunnable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import welbemex.kurogo.application.KurogoApplication;

public class LocationTracker implements GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener,
        LocationListener
{
    public static final String TAG = "b";

    /**
     * Holds the singleton made by getInstance; the static client below reports to whichever
     * instance first built it.
     */
    public static volatile LocationTracker instance;
    /**
     * Built once by getApiClient and shared by all instances; null until the first call.
     */
    public static volatile GoogleApiClient apiClient;
    /**
     * True while a resolution screen or error dialog from onConnectionFailed is up, so further
     * failures show nothing; the dialog listeners below set it back to false.
     */
    public static volatile boolean errorDialogShowing;
    /**
     * The one-time listener waiting for a fix, set by requestLocation and cleared after one
     * delivery in onConnected or onLocationChanged; a second request replaces the first waiter.
     */
    public static volatile  LocationListener listener;
    /**
     * True while startContinuousUpdates has updates running; it decides whether delivering a
     * one-shot fix also stops updates.
     */
    public volatile boolean continuousUpdates = false;
    /**
     * Most recent fix, taken from the fused provider, the platform LocationManager, or preferences
     * restored at construction.
     */
    public volatile Location lastLocation;
    public LocationRequest locationRequest;

    /**
     * Both this and the dismiss listener clear errorDialogShowing, so a later connection failure
     * can show a dialog again.
     */
    public static final DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
        @Override
        public void onCancel(DialogInterface dialog) {
            dialog.cancel();
            errorDialogShowing = false;
        }
    };

    public static final DialogInterface.OnDismissListener dismissListener = new DialogInterface.OnDismissListener() {
        @Override
        public void onDismiss(DialogInterface dialog) {
            dialog.dismiss();
            errorDialogShowing = false;
        }
    };

    /**
     * Restores a saved fix only when geolocation is required; -1 in any of the three keys counts
     * as nothing saved, so a stored latitude of exactly -1.0 is read as absent. The restored
     * timestamp is kept, so a fix older than five minutes is not served as fresh by
     * requestLocation.
     */
    public LocationTracker(){
        // One-minute interval, ten-second fastest interval, 500 m minimum displacement
        LocationRequest request = new LocationRequest();
        request.setInterval(60000L);
        request.setFastestInterval(10000L);
        request.setSmallestDisplacement(500.0F);
        // The same request object drives both one-shot and continuous updates.
        locationRequest = request;

        if(AppPrefs.getAppPrefs() != null &&
                AppPrefs.getAppPrefs().getBoolean("AppRequiresGeolocation",false)){

            SharedPreferences prefs = AppPrefs.getAppPrefs();
            if (prefs != null) {
                float latitude = prefs.getFloat("LastSavedLocationLatitude",-1f);
                float longitude = prefs.getFloat("LastSavedLocationLongitude",-1f);
                long time = prefs.getLong("LastSavedLocationTime",-1L);

                if((latitude!=-1f) && (longitude!=-1f) && (time != -1L)){

                    lastLocation = new Location(LocationManager.PASSIVE_PROVIDER);
                    lastLocation.setLatitude( latitude);
                    lastLocation.setLongitude( longitude);
                    lastLocation.setTime(time);
                }
            }

            //Connect the API client if location is required.
            getApiClient();
        }

    }

    /**
     * Builds query parameters with one string per key, e.g. latitude 42.5 and longitude -70.25
     * give _kgourl_lat=[42.5] and _kgourl_lon=[-70.25]; a null location puts a literal "@" in both
     * lists instead.
     */
    public static HashMap<String, List<String>> locationParams(Location loc) {
        HashMap<String, List<String>> locationParams = new HashMap<>();
        List<String> lat = new ArrayList<>();
        List<String> lon = new ArrayList<>();

        if (loc != null) {
            lat.add(String.valueOf(loc.getLatitude()));
            lon.add(String.valueOf(loc.getLongitude()));
        } else {
            lat.add("@");
            lon.add("@");
        }

        locationParams.put("_kgourl_lat", lat);
        locationParams.put("_kgourl_lon", lon);
        return locationParams;
    }

    /**
     * Creates the tracker on first call, which may also start connecting the client; later calls
     * return the same object.
     */
    public static LocationTracker getInstance() {

        if(instance == null)
            instance = new LocationTracker();

        return instance;
    }

    /**
     * Connection is asynchronous, so the returned client is usually not yet connected; onConnected
     * or onConnectionFailed on this instance reports the outcome.
     */
    public final GoogleApiClient getApiClient(){

        if(apiClient == null) {

            // Build the API client with the location API and this object as listener
            Context context = KurogoApplication.appContext;
            apiClient = new GoogleApiClient.Builder(context)
                    .addApi(LocationServices.API)
                    .addConnectionCallbacks(this)
                    .addOnConnectionFailedListener(this)
                    .build();

            //Asynchronous connect
            apiClient.connect();
        }

        return apiClient;
    }


    /**
     * Returns null both when the app does not require geolocation and when no fix is known yet, so
     * callers cannot tell the two apart.
     */
    public HashMap<String, List<String>> getLocationParams() {

        if(AppPrefs.getAppPrefs() != null &&
                AppPrefs.getAppPrefs().getBoolean("AppRequiresGeolocation",false)){

            return lastLocation == null ? null : locationParams(lastLocation);
        }

        return null;
    }


    /**
     * Needs a resumed page to show anything; with none the failure is only logged. A resolvable
     * failure launches the resolution screen with request code 9, otherwise the availability error
     * dialog with request code 99 is posted to the UI thread.
     */
    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        Log.e(TAG, " Google API connection failed!");
        if(KurogoApplication.appContext.resumedPage == null){
            return;
        }

        if (!errorDialogShowing){

            if(connectionResult.hasResolution()){
                try {
                    // Set before launching so another failure cannot start a second screen; reset
                    // if sending the intent fails.
                    errorDialogShowing = true;
                    FragmentActivity activity = KurogoApplication.appContext.resumedPage;
                    if(connectionResult.hasResolution()) {
                        activity.startIntentSenderForResult(
                                connectionResult.getResolution().getIntentSender(),
                                9,
                                null, 0, 0, 0);
                    }

                } catch ( IntentSender.SendIntentException e){
                    Log.w(TAG, "API client error getting location for site " + e.getMessage());
                    errorDialogShowing = false;
                }

            }


            else {
                Log.e(TAG, "API client error getting location for site " + connectionResult.getErrorMessage());
                if (KurogoApplication.appContext.resumedPage != null) {
                    int errorCode = connectionResult.getErrorCode();

                    Dialog dialog = GoogleApiAvailability.getInstance().getErrorDialog(
                            KurogoApplication.appContext.resumedPage,
                            errorCode,
                            99);

                    dialog.setOnCancelListener(cancelListener);
                    dialog.setOnDismissListener(dismissListener);

                    Activity activity = KurogoApplication.appContext.resumedPage;
                    if (activity != null) {
                        activity.runOnUiThread(new ShowDialogRunnable(dialog));
                    }

                    errorDialogShowing = true;
                }
            }
        }
    }

    /**
     * True only when continuous updates are off and no fix is cached.
     */
    public boolean needsLocation() {
        return !continuousUpdates && lastLocation == null;
    }

    @Override
    public void onConnectionSuspended(int cause) {
        Log.w(TAG, "Google API connection suspended! Error code: " + cause);
    }

    /**
     * Acts only when a one-shot listener is waiting and fine location permission is granted;
     * without permission the waiter stays parked and nothing is requested.
     */
    @Override
    public void onConnected(Bundle bundle) {

        if(!getApiClient().isConnected())
            return;

        if (!PermissionUtils.hasPermission(apiClient.getContext(),
                Manifest.permission.ACCESS_FINE_LOCATION)) {
            Log.e(TAG, "need location permission!");
            return;
        }

        try {
            if(listener != null){
                FusedLocationProviderApi locationApi = LocationServices.FusedLocationApi;
                Location location = locationApi.getLastLocation(apiClient);

                // A fix younger than 300000 ms (five minutes) is delivered at once. Otherwise
                // updates are requested for this tracker, which hands the next fix to the listener.
                if (location != null && System.currentTimeMillis() - location.getTime() < 300000) {
                    lastLocation = location;
                    listener.onLocationChanged(lastLocation);
                    listener = null;
                } else
                    locationApi.requestLocationUpdates(getApiClient(), locationRequest, this, Looper.getMainLooper());
            }

        } catch (SecurityException e) {
            // getLastLocation and requestLocationUpdates throw SecurityException when permission
            // is missing at the moment of the call.
            Log.e(TAG, "Location request without permission");
            Log.e(TAG, e.getMessage());
        }

    }

    /**
     * Without a cached fix, it first tries the platform's last known location from the best
     * provider chosen by default criteria, disabled providers included. A fix under 300000 ms old,
     * e.g. one taken 120000 ms ago, is delivered at once on the caller's thread without touching
     * the listener field.
     */
    public void requestLocation(Context context, LocationListener listener)
            throws SecurityException {

        if(lastLocation == null) {

            LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
            if (lm != null) {
                String bestProvider = lm.getBestProvider(new Criteria(), false);
                lastLocation = lm.getLastKnownLocation(bestProvider);
            }
        }

        if (lastLocation != null && System.currentTimeMillis() - lastLocation.getTime() < 300000) {
            listener.onLocationChanged(lastLocation);
        } else {
            // Replaces any listener already waiting, which will then not be called.
            LocationTracker.listener = listener;

            if(getApiClient().isConnected()) {

                // Updates arrive on the main looper in onLocationChanged, which stops them after
                // delivering unless continuous updates are on.
                LocationServices.FusedLocationApi.requestLocationUpdates(getApiClient(), locationRequest, this, Looper.getMainLooper());

            } else {

                // When not connected, the request is issued from onConnected() once the connection succeeds.
                getApiClient().connect();

            }
        }
    }

    /**
     * Saves the location to local storage
     * @param location The new location fix
     */
    public void saveLocation(Location location){

        // Coordinates are narrowed to float for storage, so about seven significant digits
        // survive, e.g. 41.52345678 comes back near 41.523457. A null location clears the cached
        // fix but leaves the saved values in place.
        lastLocation = location;

        if (lastLocation != null && AppPrefs.getAppPrefs() != null) {

            SharedPreferences.Editor editor = AppPrefs.getAppPrefs().edit();
            editor.putFloat("LastSavedLocationLatitude", (float)lastLocation.getLatitude());
            editor.putFloat("LastSavedLocationLongitude", (float) lastLocation.getLongitude());
            editor.putLong("LastSavedLocationTime", lastLocation.getTime());
            // apply writes asynchronously, so the values may not be on disk when this returns.
            editor.apply();

        }
    }

    /**
     * Starts updates only when the client is connected, none are running and fine location
     * permission is held; otherwise it only logs, and the logged value is true when updates were
     * not already running.
     */
    public void startContinuousUpdates() throws SecurityException{

        if (getApiClient().isConnected() && !continuousUpdates
                && PermissionUtils.hasPermission(getApiClient().getContext(),
                Manifest.permission.ACCESS_FINE_LOCATION)) {

            continuousUpdates = true;

            LocationServices.FusedLocationApi.requestLocationUpdates(getApiClient(),
                    locationRequest, this, Looper.getMainLooper());

        } else {
            Log.w(TAG, "continuous listener fail? " + !continuousUpdates);
        }
    }

    /**
     * Removing updates for this object also ends any request made for a waiting one-shot listener,
     * since both use this object as the callback.
     */
    public void stopContinuousUpdates() {
        continuousUpdates = false;

        if (apiClient != null && apiClient.isConnected()) {
            // Remove this object's location updates
            LocationServices.FusedLocationApi.removeLocationUpdates(apiClient, this);
        }
    }

    /**
     * Synchronized so fixes arriving together are handled one at a time.
     */
    @Override
    public synchronized void onLocationChanged(Location location) {

        if(location==null){
            Log.w(TAG, "location changed, client is not returning data");
            return;
        }

        lastLocation = location;


        // A waiting one-shot listener takes the fix without it being saved or sent to the site
        // lookup.
        if(listener != null){
            listener.onLocationChanged(location);

            //Deliver the fix to the one-time listener only once.
            listener = null;
            // the updates requested for it end with it, unless continuous updates use them
            if (!continuousUpdates) stopContinuousUpdates();
        }
        else {

            // With no waiter, the fix is persisted and then used for a site lookup.
            saveLocation(location);
            // Params are null when geolocation is not required, and the request URL then carries
            // no coordinates.
            HashMap<String,List<String>> locationParams = LocationTracker.getInstance()
                    .getLocationParams();

            boolean shouldCallApi = true;

            BaseRequest locateSiteRequest = new LocateSiteRequest();

            if(locationParams != null) {
                locateSiteRequest.urlBuilder.setParams(locationParams);
            }

            // A lookup whose URL is already in pendingUrls is skipped, so repeated fixes at the
            // same coordinates do not queue duplicate requests.
            if(BaseRequest.pendingUrls.contains(locateSiteRequest.getUrl()))
                shouldCallApi = false;

            if(shouldCallApi)
                new LocateSiteTask(KurogoApplication.appContext.resumedPage,locationParams).execute();
        }

    }

}
