/*
 * Dialog button listener that sends a LocationError, built from a fixed code, with no data to the
 * page callback of the given GeolocationHandler. That handler attaches it to the location services
 * dialog.
 */
package app.webbridge;

import android.content.DialogInterface;

import app.error.LocationError;
import welbemex.kurogo.activity.ModuleActivity;

public final class CancelClickListener implements DialogInterface.OnClickListener {
    public final GeolocationHandler geolocationHandler;
    public final ModuleActivity activity;

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        LocationError locationError = LocationError.fromLocationCode(254, null);
        activity.sendNativeApiCallback(geolocationHandler.callbackId, null, locationError);
    }

    public CancelClickListener(GeolocationHandler handler, ModuleActivity activity) {
        this.geolocationHandler = handler;
        this.activity = activity;
    }
}
