/*
 * Pairs a permission callback with a request code picked from the permissions: 77 when fine
 * location is among them, else 99 when camera is, else 0; equality compares only that code.
 */
package app.util;

import java.util.Arrays;
import java.util.List;

public class PermissionRequest {

    public int requestCode;
    public PermissionCallback listener;

    public PermissionRequest(String[] permissions, PermissionCallback listener) {
        super();
        this.listener = listener;
        List<String> list = Arrays.asList(permissions);
        if (list.contains("android.permission.ACCESS_FINE_LOCATION")) {
            requestCode = 77;
        } else if (list.contains("android.permission.CAMERA")) {
            requestCode = 99;
        }
    }

    @Override
    public boolean equals(Object obj) {
        return obj != null && (obj instanceof PermissionRequest) && ((PermissionRequest) obj).requestCode == requestCode;
    }

    public interface PermissionCallback {
        void onDenied();
        void onGranted();
    }
}
