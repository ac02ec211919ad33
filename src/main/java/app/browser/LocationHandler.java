package app.browser;

import android.location.Location;

import java.util.Objects;

import app.auth.LocateSiteTask;
import app.location.theme.LocationTracker;
import welbemex.kurogo.activity.ModuleActivity;

public final class LocationHandler implements f.m.b.l {
    
    public final SplashFragment fragment;

    @Override
    public final Object g(Object obj) {
        SplashFragment splashFragment = this.fragment;
        Location location = (Location) obj;
        Objects.requireNonNull(splashFragment);
        LocateSiteTask locateSiteTask = new LocateSiteTask((ModuleActivity) splashFragment.g(), LocationTracker.getInstance().getLocationParams(), false);
        locateSiteTask.listeners.b(new RetryAction(splashFragment, locateSiteTask));
        locateSiteTask.execute(new Void[0]);
        return f.h_2.a;
    }

    public LocationHandler(SplashFragment splashFragment) {
        this.fragment = splashFragment;
    }
}
