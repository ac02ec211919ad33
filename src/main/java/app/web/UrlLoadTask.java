/*
 * Runs a link load for an activity and gives up when the activity is null or already finishing.
 * The link is then routed to one of three places: the external loader, a special-URL handler, or
 * an ordinary page request.
 */
package app.web;

import app.browser.WebViewFragment;
import app.fragment.ModuleNavigator;
import app.fragment.PageLoader;
import app.fragment.ShowLoaderTask;
import app.links.MutableLink;

import welbemex.kurogo.activity.ModuleActivity;

/**
 * Runnable that loads the provided MutableLink: a) externally, b) through the module navigator
 * or c) as a new page request, showing the loader on the current fragment first.
 */
public final class UrlLoadTask implements Runnable {
    public final ModuleActivity activity;
    public final MutableLink target;

    @Override
    public final void run() {
        ModuleActivity runnableActivity = activity;
        MutableLink runnableTarget = target;
        if (runnableActivity == null) {
            return;
        }
        if (runnableActivity.isFinishing()) {
            return;
        }
        // External links go to ModuleNavigator.load with false, and nothing further happens.
        if ("external".equals(runnableTarget.getType())) {
            ModuleNavigator.load(runnableActivity, runnableTarget, false);
            return;
        }
        // If ModuleNavigator handles the link as a special URL, the task stops here.
        if (ModuleNavigator.handleSpecialUrl(runnableActivity, runnableTarget)) {
            return;
        }
        WebViewFragment webFragment = runnableActivity.getCurrentFragment();
        if (webFragment != null) {
            // runOnUiThread runs the loader task at once when already on the UI thread and posts
            // it otherwise. The page request below starts either way, even when no fragment shows
            // a loader.
            runnableActivity.runOnUiThread(new ShowLoaderTask(webFragment, runnableActivity));
        }
        PageLoader.startPageRequest(runnableActivity, runnableTarget);
    }

    public UrlLoadTask(ModuleActivity activity, MutableLink target) {
        this.activity = activity;
        this.target = target;
    }
}
