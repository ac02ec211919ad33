package app.ui.tasks;

import androidx.drawerlayout.widget.DrawerLayout;

import welbemex.kurogo.activity.ModuleActivity;

/**
 * This task is run on the UI thread.  It clears the title of the support action bar, updates the
 * action bar and locks the navigation drawer closed.
 */
public final class TitleClearTask implements Runnable {
    public final ModuleActivity activity;

    public TitleClearTask(ModuleActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        // The title is cleared with an empty string; the drawer is locked even when there is no
        // action bar.
        if (activity.getSupportActionBar() != null) {
            activity.getSupportActionBar().setTitle("");
            activity.getSupportActionBar().hide();
        }
        // locked closed
        activity.drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
    }
}
