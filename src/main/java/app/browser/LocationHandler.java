/*
 * Kotlin callback that starts a site lookup when a location arrives. It ignores the passed
 * Location and reads LocationTracker's current location params instead. It runs a LocateSiteTask
 * for the splash fragment's activity, which must be a ModuleActivity, and registers a RetryAction
 * listener before execute so the listener is already in place. It returns Unit to satisfy
 * Function1.
 */
package app.browser;

import android.location.Location;

import java.util.Objects;

import app.auth.LocateSiteTask;
import app.location.theme.LocationTracker;
import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import welbemex.kurogo.activity.ModuleActivity;

public final class LocationHandler implements Function1<Location, Unit> {
    
    public final SplashFragment fragment;

    @Override
    public final Unit invoke(Location location) {
        SplashFragment splashFragment = this.fragment;
        Objects.requireNonNull(splashFragment);
        LocateSiteTask locateSiteTask = new LocateSiteTask((ModuleActivity) splashFragment.getActivity(), LocationTracker.getInstance().getLocationParams(), false);
        locateSiteTask.listeners.addListener(new RetryAction(splashFragment, locateSiteTask));
        locateSiteTask.execute(new Void[0]);
        return Unit.INSTANCE;
    }

    public LocationHandler(SplashFragment splashFragment) {
        this.fragment = splashFragment;
    }
}
