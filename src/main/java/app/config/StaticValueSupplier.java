/*
 * Shared Function0 that returns SiteManager.baseUrl as it stands at each call.
 */
package app.config;

import app.location.theme.SiteManager;

public final class StaticValueSupplier implements kotlin.jvm.functions.Function0 {
    public static final StaticValueSupplier INSTANCE = new StaticValueSupplier();

    @Override
    public final Object invoke() {
        return SiteManager.baseUrl;
    }
}
