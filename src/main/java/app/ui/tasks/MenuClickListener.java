package app.ui.tasks;

import android.view.View;

public final class MenuClickListener implements View.OnClickListener {

    public final BottomLoaderHost host;

    public MenuClickListener(BottomLoaderHost host) {
        this.host = host;
    }

    @Override
    public void onClick(View view) {
        // The host handles the click before the drawer on the start side is closed.
        host.menuClick(view);
        host.drawerLayout.closeDrawer(androidx.core.view.GravityCompat.START, true);
    }
}
