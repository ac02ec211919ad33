package app.config;

import app.location.theme.SiteManager;

/**
 * Returns SiteManager.baseUrl as read at each call, so later changes are seen.
 */
public final class StaticValueSupplier implements f.m.b.a {
    public static final StaticValueSupplier INSTANCE = new StaticValueSupplier();

    @Override
    public final Object b() {
        return SiteManager.baseUrl;
    }
}
