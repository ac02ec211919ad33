/*
 * Serves the /watch and /unwatch bridge paths by registering or removing one static
 * LocationListener with the system LocationManager. execute first requires location services to be
 * on and fine location permission to be held. Otherwise it shows a dialog or requests the
 * permission, running again once permission is granted. A watch may answer at once from a recent
 * cached fix, then registers for updates and posts a timeout that stops watching and reports an
 * error if no fix has arrived. The flags and the listener's callbackId are static, so a newer
 * watch replaces an older one's callback id.
 */
package app.webbridge;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;

import app.error.AppError;
import app.error.JsonError;
import app.error.LocationError;
import app.links.MutableLink;
import app.util.DialogUtils;
import app.util.PermissionRequest;
import app.util.PermissionUtils;

import java.util.List;

import welbemex.kurogo.activity.ModuleActivity;
import welbemex.kurogo.application.KurogoApplication;

import org.json.JSONException;
import org.json.JSONObject;

public class GeolocationHandler extends BridgeHandler {

    /**
     * These flags are shared by every instance. watching is set when updates are registered,
     * locationReceived is set by the listener, and stopWatching clears both.
     */
    public static boolean watching = false;
    public static boolean locationReceived = false;

    public static final GeolocationListener locationListener = new GeolocationListener();

    /**
     * Each fix goes to whichever ModuleActivity is resumed at that moment, not necessarily the one
     * that started the watch, under the callbackId last stored by execute.
     */
    public static class GeolocationListener implements LocationListener {

        public int callbackId;

        @Override
        public void onLocationChanged(Location location) {
            // This is set before the activity check, so the timeout counts the fix as received
            // even when no page could be told.
            locationReceived = true;
            Object resumedActivity = KurogoApplication.instance.resumedPage;
            if (resumedActivity instanceof ModuleActivity) {
                ModuleActivity activity = (ModuleActivity) resumedActivity;

                JSONObject result = new JSONObject();

                try {
                    result.put("latitude", location.getLatitude());
                    result.put("longitude", location.getLongitude());
                    activity.sendNativeApiCallback(callbackId, result, null);
                } catch (JSONException e) {
                    // JSONObject rejects NaN coordinates, and that failure is reported through the
                    // same callback id.
                    JsonError error = JsonError.fromJsonException(e);
                    activity.sendNativeApiCallback(callbackId, null, error);
                }
            } else {
                Log.w("WebBridgeGeolocHandler", "chrome client activity reference is null or " + "is not " +
                        "ModuleActivity");
            }
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onProviderDisabled(String provider) {
        }
    }

    public GeolocationHandler(MutableLink bridge, ModuleActivity activity) {
        super(bridge, activity);
    }

    @Override
    public void execute() {
        ModuleActivity activity = activityRef.get();
        if (activity == null) {
            Log.w("WebBridgeGeolocHandler", "chrome client activity reference is null");
            return;
        }

        if (!PermissionUtils.isLocationEnabled(activity)) {
            DialogInterface.OnClickListener onDismissClickListener = new CancelClickListener(this, activity);
            DialogUtils.showLocationServicesDialog(activity, onDismissClickListener);
            return;
        }

        // On denial, the page gets a LocationError. On grant, execute runs again, repeats the
        // checks and then handles the path. Both branches do nothing while the activity is
        // finishing.
        if (!PermissionUtils.hasPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION)) {
            Log.e("LocationUtils", "need location permission");
            PermissionUtils.requestPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION, new PermissionRequest.PermissionCallback() {
                @Override
                public void onDenied() {
                    if (!activity.isFinishing()) {
                        LocationError locationError = LocationError.fromLocationCode(254, null);
                        activity.sendNativeApiCallback(callbackId, null, locationError);
                    }
                }

                @Override
                public void onGranted() {
                    if (!activity.isFinishing()) {
                        GeolocationHandler.this.execute();
                    }
                }
            });
            return;
        }

        if (path.equals("/watch")) {
            LocationManager locationManager = getLocationManager();
            if (locationManager == null) return;

            // This is stored before any fix is delivered, including the cached one sent below.
            locationListener.callbackId = callbackId;

            String enableHighAccuracyParam = bridge.getParam("enableHighAccuracy");
            boolean enableHighAccuracy = enableHighAccuracyParam != null && enableHighAccuracyParam.equals("true");
            // The bound in meters is 100 when enableHighAccuracy is exactly "true" and 1000
            // otherwise. The same value later serves as the minimum distance between updates.
            float requestedAccuracy = enableHighAccuracy ? 100 : 1000;
            Location loc = null;
            // Keeps the most accurate last known fix no older than 60000 ms across all providers.
            // For example, a 30 s old 50 m fix beats a 10 s old 200 m fix.
            List<String> matchingProviders = locationManager.getAllProviders();
            for (String provider : matchingProviders) {
                Location newLoc = locationManager.getLastKnownLocation(provider);
                if (newLoc != null && (System.currentTimeMillis() - newLoc.getTime()) <= (1000 * 60)) { // retrieved within the last minute
                    if (loc == null || newLoc.getAccuracy() < loc.getAccuracy()) {
                        loc = newLoc;
                    }
                }
            }

            // if it's accurate enough we can use it
            if (loc != null && loc.getAccuracy() < requestedAccuracy) {
                // An early answer does not end the watch, because updates are still registered
                // below. Since it sets locationReceived, the timeout error will not fire.
                locationListener.onLocationChanged(loc);
            }

            Criteria criteria = new Criteria();
            criteria.setCostAllowed(true);
            criteria.setBearingRequired(false);
            criteria.setSpeedRequired(false);
            if (enableHighAccuracy) {
                criteria.setAccuracy(Criteria.ACCURACY_FINE);
            } else {
                criteria.setAccuracy(Criteria.ACCURACY_COARSE);
            }

            // A minimum time of 0 lets updates come as often as the provider sends them, limited
            // only by minDistance.
            int minTime = 0;
            float minDistance = requestedAccuracy;
            // watching becomes true only if a manager is obtained and updates are registered here.
            // Otherwise the timeout does nothing unless an earlier watch left the flag set.
            locationManager = getLocationManager();
            if (locationManager != null) {
                locationManager.requestLocationUpdates(minTime, minDistance, criteria, locationListener, null);
                watching = true;
            }

            // The timeout is in milliseconds and defaults to 1500. A given value must be an
            // integer string, or the default stays.
            int timeout = 1500;
            if (bridge.getParam("timeout") != null) {
                try {
                    timeout = Integer.valueOf(bridge.getParam("timeout"));
                } catch (NumberFormatException e) {
                    timeout = 1500;
                }
            }

            // new Handler() binds to the calling thread's Looper, so execute must run on a thread
            // that has one, such as the main thread.
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // The flags are checked when the timeout fires, not when it is posted. The
                    // error path stops the watch, shows the error to the user and sends it to the
                    // page.
                    if (watching && !locationReceived) {
                        AppError error = LocationError.fromLocationCode(253, null);
                        ModuleActivity currentActivity = activityRef.get();
                        if (currentActivity == null) {
                            Log.w("WebBridgeGeolocHandler", "chrome client activity reference is null");
                        } else {
                            stopWatching();
                            DialogUtils.showMessage(currentActivity, error.message, error.getDetail());
                            currentActivity.sendNativeApiCallback(callbackId, null, error);
                        }
                    }
                }
            }, timeout);

        } else if (path.equals("/unwatch")) {
            // The unwatch path answers with neither data nor an error.
            stopWatching();
            activity.sendNativeApiCallback(callbackId, null, null);
        }
    }

    /**
     * Removing the shared listener ends updates for every handler instance, not only this one.
     */
    @Override
    public void onStop() {
        stopWatching();
    }

    /**
     * Returns null once the activity is gone, and callers skip their work in that case.
     */
    public final LocationManager getLocationManager() {
        LocationManager mgr = null;
        ModuleActivity activity = activityRef.get();
        if (activity != null) {
            mgr = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
        }
        return mgr;
    }

    /**
     * The flags are cleared only when a manager is available. With the activity gone, they keep
     * their values.
     */
    public final void stopWatching() {
        LocationManager manager = getLocationManager();
        if (manager != null) {
            manager.removeUpdates(locationListener);
            watching = false;
            locationReceived = false;
        }
    }
}
