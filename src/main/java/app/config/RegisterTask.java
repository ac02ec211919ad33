package app.config;

import app.auth.DeviceRegistrationRequest;

import welbemex.kurogo.application.KurogoApplication;

public final class RegisterTask implements f.m.b.a {
    public final KurogoApplication app;

    @Override
    public final Object b() {
        KurogoApplication app = this.app;
        // Every call builds and runs a new registration request, so repeated calls send repeated
        // requests.
        new DeviceRegistrationRequest(app, "register").execute();
        return f.h_2.a;
    }

    public RegisterTask(KurogoApplication kurogoApplication) {
        this.app = kurogoApplication;
    }
}
