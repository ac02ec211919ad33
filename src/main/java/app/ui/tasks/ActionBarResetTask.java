package app.ui.tasks;

import androidx.drawerlayout.widget.DrawerLayout;

import welbemex.kurogo.activity.ModuleActivity;

/**
 * This task is run on the UI thread.  It updates the support action bar, refreshes the options
 * menu and locks the navigation drawer closed.
 */
public final class ActionBarResetTask implements Runnable {

    public final ModuleActivity activity;

    public ActionBarResetTask(ModuleActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        // Without an action bar only the options menu and the drawer lock are updated.
        if (activity.getSupportActionBar() != null) {
            activity.getSupportActionBar().hide();
        }
        activity.supportInvalidateOptionsMenu();
        // locked closed
        activity.drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
    }
}
