package app.ui.tasks;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import welbemex.kurogo.application.KurogoApplication;

import edu.mbl.m.R;

import welbemex.kurogo.activity.ModuleActivity;

/**
 * Runs on the UI thread when the network is lost.  It stops the loading indicators of the current
 * activity and then shows either the launch error dialog or the offline indicator.
 */

public final class NetworkRefreshTask implements Runnable {

    /**
     * Shared instance; the task holds no state, so one object serves every posting.
     */
    public static final NetworkRefreshTask instance = new NetworkRefreshTask();

    @Override public void run() {
        ModuleActivity activity = NetworkAlertActivity.currentModuleActivity();
        if (activity != null) {
            activity.setLoadingIndicator(false);
            SwipeRefreshLayout ptrContainer = activity.findViewById(R.id.pullToRefreshContainer);
            if (ptrContainer != null && ptrContainer.isRefreshing()) {
                ptrContainer.setRefreshing(false);
            }
        }
        // During launch (no hello has succeeded yet) the modal error dialog is used instead of the offline indicator; with no
        // current activity it shows nothing.
        if (!KurogoApplication.readyFlag) {
            NetworkAlertActivity.networkErrorAtLaunch(activity);
        } else {
            NetworkAlertActivity.showNetworkAlert();
        }
    }
}
