/*
 * Function0 that returns the given application's appLockRepository field, read at each call rather
 * than when the supplier is built.
 */
package app.config;

import welbemex.kurogo.application.KurogoApplication;

public final class AppFieldSupplier implements kotlin.jvm.functions.Function0 {
    public final KurogoApplication app;

    @Override
    public final Object invoke() {
        return this.app.appLockRepository;
    }

    public AppFieldSupplier(KurogoApplication kurogoApplication) {
        this.app = kurogoApplication;
    }
}
