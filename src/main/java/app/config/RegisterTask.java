/*
 * Function0 that, on each call, creates and enqueues a new "register" device registration request
 * for the given application, then returns Unit.
 */
package app.config;

import app.auth.DeviceRegistrationRequest;

import welbemex.kurogo.application.KurogoApplication;

public final class RegisterTask implements kotlin.jvm.functions.Function0 {
    public final KurogoApplication app;

    @Override
    public final Object invoke() {
        new DeviceRegistrationRequest(this.app, "register").enqueue();
        return kotlin.Unit.INSTANCE;
    }

    public RegisterTask(KurogoApplication kurogoApplication) {
        this.app = kurogoApplication;
    }
}
