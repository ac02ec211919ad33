/*
 * Hands a chosen link back to the activity that started this one instead of opening it. Menu taps
 * finish through ModuleMenuItem with the tapped row's link. Searches return the search url in the
 * "url" extra with result code 111, and back returns RESULT_CANCELED. onCreate registers for menu
 * and theme updates, and BottomLoaderHost.finish removes the menu listener.
 */
package app.ui.tasks;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import androidx.drawerlayout.widget.DrawerLayout;

import app.links.MutableLink;
import app.module.ModuleMenuItem;
import app.location.theme.SiteManager;
import app.location.theme.SiteTheme;

/** Activity that returns the chosen url to its caller as a result.
 */
public class ResultActivity extends BottomLoaderHost {
        public static final String TAG = ResultActivity.class.getName();
        public static final String ORIGINAL_KGOURL_INTENT_KEY = "originalKgoUrl";

    /* cancels the result and finishes */
    @Override
    public void onBackPressed() {
        // finishing the activity leaves the user in the Activity that
        // started this one

        setResult(RESULT_CANCELED);
        finish();
    }

    /** {@inheritDoc} */
    @Override
    public void menuClick(View v) {
        // getMenuTagKgoUrl reads the view's plain tag for a user menu row and dismisses the popup;
        // otherwise it reads the left_drawer_list tag and closes the drawer.
        ModuleMenuItem.finishWithUrl(this, super.getMenuTagKgoUrl(v));
    }
    /** {@inheritDoc} */
        @Override
        public void onCreate(Bundle savedInstanceState) {
                super.onCreate(savedInstanceState);
                // listen for menu and theme updates
                SiteManager.addMenuListener(this);
                // Without these registrations, menu and theme changes would never reach
                // userMenuUpdate, navigationMenuUpdate or onSiteThemeUpdated.
                SiteTheme.addListener(this);
        }
        /** {@inheritDoc} */
        public void runSearch(MutableLink module) {
                Intent intent = new Intent();
                intent.putExtra("url", module.getUrl());
                setResult(111, intent);
                overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                finish();
        }
        public void showMenu(boolean toggle) {
                if(SiteManager.getNavigationMenu() == null
                                || SiteManager.getUserMenu() == null) {
                        Log.e(TAG, "menu data is not ready");
                        // The flag makes a later non-null menu update refresh navigation; the
                        // drawer and action bar still change below.
                        menuPending = true;
                }
                if(toggle) {
                        if(getSupportActionBar() != null) {
                                getSupportActionBar().show();
                        }
                        // UNDEFINED removes the LOCKED_CLOSED mode set in onCreate, so the drawer
                        // can open again.
                        drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNDEFINED);
                } else {
                        supportInvalidateOptionsMenu();
                        drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
                        if(getSupportActionBar() != null) {
                                getSupportActionBar().hide();
                        }
                }
        }
}
