/*
 * Keeps a service entry in step with the router. On connect through a LocalBinder, it stores the
 * service and moves the entry from pending to active routes. On disconnect, it undoes both.
 */
package app.module;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

import app.config.DeepLinkRouter;

public class ServiceConnector implements ServiceConnection {

    public final ServiceEntry service;

    public ServiceConnector(ServiceEntry service) {
        this.service = service;
    }

    @Override
    public void onServiceConnected(ComponentName className, IBinder boundService) {
        // Any other binder type leaves the entry unset and still pending.
        if (boundService instanceof LocalBinder) {
            service.service = ((LocalBinder) boundService).service;
            DeepLinkRouter.pendingRoutes.remove(service.name);
            DeepLinkRouter.activeRoutes.add(service);
        } else {
            String tag = ComponentEntry.TAG;
        }
    }

    @Override
    public void onServiceDisconnected(ComponentName className) {
        DeepLinkRouter.activeRoutes.remove(service);
        service.service = null;
    }

}
