/*
 * Holds a menu entry and a helper that routes a link through the deep-link router. When the link
 * resolves to the current screen, nothing happens and it returns false. Otherwise it sends the URL
 * back as the activity result and closes with a fade.
 */
package app.module;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import app.config.DeepLinkRouter;
import app.links.MutableLink;
import app.ui.tasks.BottomLoaderHost;

public class ModuleMenuItem extends ComponentEntry {

    public static final String MENU_TAG = "a";

    public Bundle extras = null;

    public ModuleMenuItem(String name, String url, Class<? extends Context> activityClass) {
        super(name, url, activityClass);
    }

    public static boolean finishWithUrl(BottomLoaderHost activity, MutableLink link) {
        // if this entry is currently selected, we don't do anything
        ComponentEntry entry = DeepLinkRouter.routeFromRequest(link);
        // Classes are matched by simple name only, so activity classes in different packages that
        // share a simple name still count as the current item.
        if (entry instanceof ModuleMenuItem && ((ModuleMenuItem) entry).activityClass.getSimpleName().equals(
                activity.getClass().getSimpleName())) {
            // do nothing
            Log.w(MENU_TAG, "user selected the current item from the menu");
            return false;
        } else {

            Intent returnIntent = new Intent();
            returnIntent.putExtra("url", link.getUrl() );
            // Result code 111, with the URL under "url", goes to whichever activity started this
            // one for a result.
            activity.setResult( 111, returnIntent );
            activity.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
            activity.finish();
            return true;

        }
    }

}
