package app.browser;

import app.auth.HelloRequest;
import app.auth.HelloTask;
import app.auth.LocateSiteTask;

/**
 * One-shot listener: on its first event it removes itself from the task's listeners and may start
 * one hello request.
 */
public class RetryAction implements f.m.b.l<f.h_2, f.h_2> {

    public final SplashFragment fragment;
    public final LocateSiteTask eventBus;

    public RetryAction(SplashFragment splash, LocateSiteTask bus) {
        fragment = splash;
        eventBus = bus;
    }

    @Override
    public f.h_2 g(f.h_2 unit) {
        /* stop listening after the first event */
        eventBus.listeners.remove(this);

        /* run one hello request */
        if (!HelloRequest.inProgress) {
            // Skipped while a hello request is running, so retries never overlap.
            new HelloTask(fragment).execute();
        }

        return f.h_2.a;
    }
}
