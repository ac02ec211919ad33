/*
 * A one-shot listener on a LocateSiteTask: on its first event it removes itself and starts a
 * HelloTask for the SplashFragment, unless a hello request is already loading.
 */
package app.browser;

import app.auth.HelloRequest;
import app.auth.HelloTask;
import app.auth.LocateSiteTask;
import kotlin.Unit;
import kotlin.jvm.functions.Function1;

public class RetryAction implements Function1<Unit, Unit> {

    public final SplashFragment fragment;
    public final LocateSiteTask task;

    public RetryAction(SplashFragment fragment, LocateSiteTask task) {
        this.fragment = fragment;
        this.task = task;
    }

    @Override
    public Unit invoke(Unit unit) {
        /* stop listening after the first event */
        task.listeners.removeListener(this);

        /* run one hello request */
        if (!HelloRequest.loading) {
            new HelloTask(fragment).execute();
        }

        return Unit.INSTANCE;
    }
}
