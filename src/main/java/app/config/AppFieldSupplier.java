package app.config;

import welbemex.kurogo.application.KurogoApplication;

public final class AppFieldSupplier implements f.m.b.a {
    public final KurogoApplication app;

    @Override
    public final Object b() {
        // Reads the field on every call, so the current repository is returned.
        return this.app.pluginRepository;
    }

    public AppFieldSupplier(KurogoApplication kurogoApplication) {
        this.app = kurogoApplication;
    }
}
