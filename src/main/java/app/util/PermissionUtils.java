/*
 * Runtime permission helpers. requestPermission calls the callback at once when the permission is
 * already held; otherwise it queues a PermissionRequest in pendingRequests and asks the system
 * using that request's code. hasPermission and isLocationEnabled are plain checks.
 */
package app.util;

import android.content.Context;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;

public class PermissionUtils {

    /**
     * Requests still waiting for a result; contains and remove on this list match by request code,
     * since PermissionRequest.equals compares only that.
     */
    public static ArrayList<PermissionRequest> pendingRequests = new ArrayList<>();

    public static void requestPermission(AppCompatActivity activity, String permission, PermissionRequest.PermissionCallback listener) {
        if (listener == null || TextUtils.isEmpty(permission)) {
            Log.e("PermissionUtils", "permission request without correct parameters");
            return;
        }

        String[] permissionsList = new String[]{permission};
        boolean granted = true;

        // Below API 23 permissions are granted at install, so the callback fires at once.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            for (int i = 0; i < permissionsList.length; i++) {
                if (!(ContextCompat.checkSelfPermission(activity,
                        permissionsList[i]) == PackageManager.PERMISSION_GRANTED)) {
                    granted = false;
                }
            }
        }

        if (granted) {
            listener.onGranted();
            return;
        }

        if (ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED) {
            PermissionRequest request = new PermissionRequest(permissionsList, listener);
            pendingRequests.add(request);
            // The system reports the user's answer to the activity under request.requestCode.
            ActivityCompat.requestPermissions(activity, permissionsList, request.requestCode);
        }
    }

    public static boolean hasPermission(Context context, String permission) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
        }
        // Below API 23 every permission counts as held.
        return true;
    }

    public static boolean isLocationEnabled(Context context) {
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);

        boolean isGpsEnabled = false;
        boolean isNetworkEnabled = false;
        try {
            isGpsEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
            isNetworkEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
            // True when either GPS or network location is on; any exception from the location
            // service yields false.
            if ((!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER))
                    && (!locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER))) {
                return false;
            }
            return true;

        } catch (Exception ex) {
            Log.w("PermissionUtils", "error checking location availability " + ex.getMessage());
            return false;
        }
    }
}
