package app.module;

import android.app.Service;
import android.os.Binder;

public class LocalBinder extends Binder {

    /**
     * The bound service this binder hands to a ServiceConnector in the same process.
     */
    public final Service service;

    public LocalBinder(Service service) {
        this.service = service;
    }

    public LocalBinder() {
        // The no-argument constructor always throws, so it cannot create a binder.
        throw new RuntimeException(LocalBinder.class.getSimpleName() + " must be instantiated with a service");
    }

}
