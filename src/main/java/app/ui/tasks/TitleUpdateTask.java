/*
 * Undoes the hidden, locked state set by the other title tasks: it releases the drawer lock, shows
 * the action bar and titles it from the page's web view.
 */
package app.ui.tasks;

import androidx.drawerlayout.widget.DrawerLayout;

import app.browser.WebViewFragment;
import app.util.VersionUtils;

import welbemex.kurogo.activity.ModuleActivity;

public final class TitleUpdateTask implements Runnable {

    public final ModuleActivity activity;
    public final WebViewFragment page;

    public TitleUpdateTask(ModuleActivity activity, WebViewFragment page) {
        this.activity = activity;
        this.page = page;
    }

    @Override
    public void run() {
        ModuleActivity activity = this.activity;
        WebViewFragment page = this.page;
        // lock mode undefined
        activity.drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNDEFINED);
        if (activity.getSupportActionBar() != null) {
            activity.getSupportActionBar().show();
            // Without a web view, the bar is shown with whatever title it already had.
            if (page.webView != null) {
                String title = VersionUtils.getPageTitle(page.webView);
                // Rechecked after reading the title, so a finishing activity keeps its old title.
                if (!activity.isFinishing() && activity.getSupportActionBar() != null) {
                    activity.getSupportActionBar().setTitle(title);
                }
            }
        }
    }
}
