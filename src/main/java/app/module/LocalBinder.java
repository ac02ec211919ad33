package app.module;

import android.os.Binder;

public class LocalBinder extends Binder {

    public LocalBinder() {
        // The no-argument constructor always throws, so it cannot create a binder.
        throw new RuntimeException(LocalBinder.class.getSimpleName() + " must be instantiated with a service");
    }

}
