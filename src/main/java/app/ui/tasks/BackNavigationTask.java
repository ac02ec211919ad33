/*
 * Runs when the connection returns. It hides the offline indicator and dismisses the activity's
 * dialogs, then picks one recovery path. If the launch-error dialog is showing, or there is no
 * current fragment, the activity is reset. Otherwise an attached fragment that has a web view is
 * reloaded or rebound, depending on its type and on why the connection came back.
 */
package app.ui.tasks;

import app.browser.LoginFragment;
import app.browser.ReloadableFragment;
import app.browser.WebViewFragment;
import app.network.ConnectionState;

import welbemex.kurogo.activity.ModuleActivity;
import welbemex.kurogo.application.KurogoApplication;

/**
 * Used once the network is available again.  It hides the
 * alert UI elements and refreshes the content.
 */

public final class BackNavigationTask implements Runnable {

    public final ModuleActivity activity;

    public BackNavigationTask(ModuleActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        NetworkAlertActivity.hideNetworkAlert();
        activity.dismissDialogs();
        WebViewFragment currentPage = activity.getCurrentFragment();
        androidx.appcompat.app.AlertDialog networkAlert = KurogoApplication.instance.networkAlertDialog;
        // This is the modal dialog built by networkErrorAtLaunch; it is dismissed before the reset
        // so it does not stay over the reset activity.
        if (networkAlert != null && networkAlert.isShowing()) {
            networkAlert.dismiss();
            activity.resetActivity();
        } else if (currentPage == null) {
            activity.resetActivity();
        } else if (currentPage.isAdded() && currentPage.webView != null) {
            if (currentPage instanceof ReloadableFragment) {
                ReloadableFragment reloadableFragment = (ReloadableFragment) currentPage;
                // A page that finished loading before the outage is left as it is.
                if (reloadableFragment.interceptClient != null && !reloadableFragment.interceptClient.pageLoaded) {
                    reloadableFragment.loadRequest(null, true);
                }
            } else {
                ConnectionState state = KurogoApplication.instance.networkMonitor.getCurrentState();
                // Counts as unblocked only when the state is Connected with reason UNBLOCKED.
                boolean unblocked = state instanceof ConnectionState.Connected &&
                        ((ConnectionState.Connected) state).getReason() ==
                                ConnectionState.Connected.ConnectedReason.UNBLOCKED;
                // Every other fragment is rebound unconditionally; a LoginFragment on an unblocked
                // connection is rebound only if its page never loaded.
                if (!(currentPage instanceof LoginFragment && unblocked)) {
                    currentPage.bindViewModel(null);
                } else {
                    LoginFragment fragment = (LoginFragment) currentPage;
                    if (fragment.webClient != null && !fragment.webClient.pageLoaded) {
                        fragment.bindViewModel(null);
                    }
                }
            }
        }
    }
}
