/*
 * Shows loading state after a screen change. The fragment's loader and the activity's bottom
 * loader appear only when the fragment is attached, and the action bar title is always blanked.
 */
package app.fragment;

import android.util.Log;

import app.browser.WebViewFragment;

import welbemex.kurogo.activity.ModuleActivity;

public class ShowLoaderTask implements Runnable {

    public final WebViewFragment fragment;
    public final ModuleActivity activity;

    public ShowLoaderTask(WebViewFragment fragment, ModuleActivity activity) {
        this.fragment = fragment;
        this.activity = activity;
    }

    @Override
    public void run() {
        Log.w(ModuleNavigator.TAG, "screen change shows loader");
        // With a null or detached fragment, neither loader is shown.
        if (fragment != null && fragment.isAdded()) {
            fragment.showLoader();
            activity.showBottomLoader();
        }
        // The title is cleared even when no loader was shown.
        if(activity.getSupportActionBar() != null) {
            activity.getSupportActionBar().setTitle("");
        }
    }
}
