package app.module;

import android.app.Activity;

/**
 * Launches a module activity.
 */
public interface ActivityLauncher {
    /**
     * Starts the module activity.
     * @param context the container activity
     * @param moduleTag the module that you are launching the activity for
     */
    void launch(Activity context, final String moduleTag);

}
