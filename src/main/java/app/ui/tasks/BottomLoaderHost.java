package app.ui.tasks;

import android.accessibilityservice.AccessibilityServiceInfo;
import android.app.ActivityManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityManager;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.appcompat.widget.SearchView;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;

import com.google.android.material.snackbar.BaseTransientBottomBar;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.widget.ListPopupWindow;
import androidx.core.content.ContextCompat;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;
import com.squareup.picasso.Target;

import edu.mbl.m.R;

import java.util.Collection;

import app.auth.MenuRequest;
import app.auth.NavigationRequest;
import app.config.AppPrefs;
import app.links.MutableLink;
import app.fragment.MenuAdapter;
import app.fragment.MenuListAdapter;
import app.page.headers.Menu;
import app.page.headers.MenuItemData;
import app.page.headers.MenuLayout;
import app.snackbar.LoadingSnackbar;
import app.location.theme.SiteManager;
import app.location.theme.SiteTheme;
import app.util.ImageStateHolder;

import welbemex.kurogo.activity.ModuleActivity;
import welbemex.kurogo.application.KurogoApplication;
import welbemex.kurogo.views.Toolbar;

/**
 * Deals with the progress loading spinner and the animation on menu close.
 * And side menu creation.
 */
public abstract class BottomLoaderHost
        extends NetworkAlertActivity
        implements SiteManager.MenuListener, SiteTheme.ThemeListener {
    public static final String TAG = BottomLoaderHost.class.getSimpleName();
    /**
     * Width of the user menu popup in dp. setupUserMenu multiplies it by the display density, so
     * at density 2.0 it is 560 px.
     */
    public static final float MENU_WIDTH = 280f;
    public ActionBarDrawerToggle drawerToggle;
    /** the popup list that holds the user menu */
    public ListPopupWindow userMenuPopup;
    public DrawerLayout drawerLayout;
    public LoadingSnackbar snackbar;
    public View leftDrawer;
    public Toolbar toolbar;
    public ListView leftDrawerList;
    public Bundle extras;
    /** height used to scale the profile icon */
    public int menuIconHeight;
    /** the search view */
    public SearchView searchView;
    /** the footer view of the drawer list, built by ToolbarUpdateTask */
    public View footerView;
    public View bottomView;
    /** the toolbar user menu item */
    public MenuItem userMenuItem;
    /** if true, the navigation is updated once menu data arrives. */
    public boolean menuPending = false;
    /**
     * Only enqueues the request and returns null. Nothing comes back through onPostExecute, so
     * callers must not wait on this task for the menu.
     */
    public static class FetchUserMenuTask extends AsyncTask<Void, Void, Void> {
        /** fetches user menu asynchronously */
        @Override
        public Void doInBackground(Void ... v) {
            // Legacy navigation asks for the user menu by name. Otherwise it sends the same
            // NavigationRequest that FetchNavigationTask sends.
            if (AppPrefs.isUseLegacyNavigation()) {
                new MenuRequest("user").enqueue();
            } else {
                new NavigationRequest().enqueue();
            }
            return null;
        }
    }
    /**
     * Like FetchUserMenuTask, this only enqueues and returns null. It is started whenever the
     * navigation menu is found missing.
     */
    public static class FetchNavigationTask extends AsyncTask<Void, Void, Void> {
        /** fetches nav asynchronously */
        @Override
        public Void doInBackground(Void ... v) {
            if (AppPrefs.isUseLegacyNavigation()) {
                new MenuRequest("navigation").enqueue();
            } else {
                new NavigationRequest().enqueue();
            }
            return null;
        }
    }
    /** Opens the entry of a tapped drawer or user menu row; headings and headers open nothing. */
    public final AdapterView.OnItemClickListener menuItemClick = (parent, view, position, id) -> {
        if (parent.getItemAtPosition(position) instanceof app.page.headers.MenuItem) {
            menuClick(view);
        }
    };
    /** Picasso target that sets the loaded profile image as the user menu icon. */
    public final Target profileMenuCallback = new Target() {
        /** not yet loaded */
        @Override
        public void onPrepareLoad(Drawable placeHolderDrawable) { }
        /** network load fail. */
        @Override
        public void onBitmapFailed(Exception e, Drawable errorDrawable) {
            Log.e(TAG, "picasso profile usermenu callback fail");
        }
        /** success */
        @Override
        public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
            // Stores the bitmap as a tag on the drawer layout, keyed by its own id.
            // onPrepareOptionsMenu reads that tag as the user menu icon, so the options menu is
            // invalidated to rebuild with it.
            drawerLayout.setTag(R.id.drawer_layout, new BitmapDrawable(getResources(), bitmap));
            supportInvalidateOptionsMenu();
        }
    };
    /** Picasso target that sets the loaded image as the toolbar navigation icon. */
    public final Target navTargetCallback = new Target() {
        /** not yet loaded */
        @Override
        public void onPrepareLoad(Drawable placeHolderDrawable) { }
        /** network load fail. */
        @Override
        public void onBitmapFailed(Exception e, Drawable errorDrawable) {Log.e(TAG, "picasso profile navtarget callback fail");}
        /** success */
        @Override
        public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
            // Replaces the navigation icon outright. A dark-icon filter from applyTheme was set on
            // the earlier drawable only, so this one is untinted until applyTheme runs again.
            BitmapDrawable draw = new BitmapDrawable(getResources(), bitmap);
            toolbar.setNavigationIcon(draw);
        }
    };
    /** sets the bottom loading view to 'hidden' and update navigation if the module opts in */
    public void hideBottomLoader() {
        // an activity that finishes may hide after it is dead. avoid this.
        if (isFinishing()) {
            return;
        }
        // Only a ModuleActivity whose current fragment returns true from isAdded() refreshes navigation
        // here. This happens even when there is no loader to hide.
        if(this instanceof ModuleActivity) {
            ModuleActivity that = (ModuleActivity)this;
            Fragment fromView = that.getCurrentFragment();
            if(fromView != null && fromView.isAdded()) {
                that.updateNavigation();
            }
        }
        // A null snackbar means showBottomLoader never built one, so there is nothing to hide.
        if (snackbar == null) {
            return;
        }
        // This is the same isShown() check as isLoadingNow, so hiding and the reported loading state
        // agree.
        if (snackbar.isShown()) {
            snackbar.dismiss();
        }
    }
    /** Tints the toolbar navigation icon for the theme and passes the theme on to the image state.
     * @param theme the current site theme, may be null
     */
    public void applyTheme(SiteTheme theme) {
        Toolbar bar = getToolbar();
        // Nothing is tinted while no navigation icon is set.
        Drawable draw = bar != null ? bar.getNavigationIcon() : null;
        if(draw != null) {
            if (theme != null && theme.isDarkTheme()) {
                // runOnUiThread runs at once when already on the UI thread and posts otherwise, so
                // applyTheme may be called from any thread.
                runOnUiThread(new ColorFilterTask(draw));
            } else {
                // A null or light theme clears any earlier dark-icon filter.
                runOnUiThread(() -> { draw.clearColorFilter();});
            }
        }
        // This runs for a null theme too, unlike the dark-icon tint.
        ImageStateHolder.INSTANCE.pingImageState(theme);
    }
    /**
     * @return true if the bottom loader is shown.
     */
    public boolean isLoadingNow() {
        // Returns false when no loader was ever created.
        return getSnackbar() != null && getSnackbar().isShown();
    }
    /** {@inheritDoc} */
    @Override
    public void finish() {
        super.finish();
        Picasso.get().cancelRequest(profileMenuCallback);
        Picasso.get().cancelRequest(navTargetCallback);
        // Menu listener registration is undone when finishing, so later menu results do not reach
        // a finished activity.
        SiteManager.menuListeners.remove(this);
    }
    /**
     * Handles a click on a menu entry.
     * @param v the clicked view
     */
    public abstract void menuClick(View v);
    /**
     * Reaction to search string entry by the user.
     * @param module link to open
     */
    public abstract void runSearch(MutableLink module);
    /**
     * A plain view tag marks a user menu popup entry and dismisses the popup. Otherwise the link
     * is read from the left_drawer_list tag key. Null is returned when neither tag is set.
     */
    public MutableLink getMenuTagKgoUrl(View view) {
        if (view.getTag() != null) {
            userMenuPopup.dismiss();
            return (MutableLink) view.getTag();
        } else {
            drawerLayout.closeDrawer(leftDrawer, true);
            return (MutableLink) view.getTag(R.id.left_drawer_list);
        }
    }
    public LoadingSnackbar getSnackbar() {
        return this.snackbar;
    }
    /** @return getter for toolbar item */
    public Toolbar getToolbar() {
        return toolbar;
    }
    /**
     * Creates the drawer toggle and registers it with the drawer layout.
     */
    public void setupDrawerToggle() {
        drawerToggle = new ActionBarDrawerToggle(
                this,  drawerLayout,  toolbar, R.string.open_drawer, R.string.close_drawer){
            /**  Called when a drawer has settled in a completely open state. */
            @Override
            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
                // fetch the navigation menu if it is not loaded yet
                Menu menu = SiteManager.getNavigationMenu();
                if (menu == null) {
                    BottomLoaderHost.FetchNavigationTask rm = new BottomLoaderHost.FetchNavigationTask();
                    rm.execute();
                    return;
                }
                boolean userMenuOpen = false;
                if(userMenuPopup != null && userMenuPopup.isShowing()) {
                    userMenuOpen = true;
                }
                // An open user menu popup is dismissed instead of rebuilding the options menu.
                // Otherwise onPrepareOptionsMenu runs again and re-reads the anchor and drawer
                // tags.
                if(userMenuOpen) {
                    userMenuPopup.dismiss();
                } else {
                    supportInvalidateOptionsMenu();
                }
            }

            /** Called when a drawer has settled in a completely closed state. */
            @Override
            public void onDrawerClosed(View drawerView) {
                super.onDrawerClosed(drawerView);
                supportInvalidateOptionsMenu();
            }
        };

        // Set the drawer toggle as the DrawerListener
        drawerLayout.addDrawerListener(drawerToggle);
    }

    /**
     * Builds the navigation menu on the UI thread once a site theme is available.
     * @param modMenu the navigation menu
     */
    public void setupNavigationMenu(Menu modMenu){
        // nothing to do until the application is ready
        if (!KurogoApplication.readyFlag) {
            return;
        }
        // Without a theme the call is dropped, not queued. onSiteThemeUpdated calls
        // navigationMenuUpdate again when the theme arrives, which retries this.
        final SiteTheme siteTheme = SiteManager.getSiteTheme();
        if(siteTheme == null) {
            Log.w(TAG, "no theme, need to wait for the theme");
            return;
        }
        // modMenu must be non-null. navigationMenuUpdate only passes non-null menus.
        MenuLayout layout = modMenu.getLayout();

        MenuItemData menuModel = modMenu.getHeader();

        SpannableStringBuilder titleWithStyle;
        // A menu without a header gives a null title, which is passed on to ToolbarUpdateTask as
        // is.
        if(menuModel != null) {
            titleWithStyle = new SpannableStringBuilder(menuModel.title);
        } else {
            titleWithStyle = null;
        }
        java.lang.Runnable moduleUpdate = new ToolbarUpdateTask(this, modMenu, menuModel, siteTheme, titleWithStyle,
                layout);
        // The checks above run on the calling thread. Only the toolbar build is moved to the UI
        // thread.
        runOnUiThread(moduleUpdate);
    }

    /** hookup the site menu to the UX */
    public void setupUserMenu(Menu navMap) {
        // nothing to do until the application is ready
        if (!KurogoApplication.readyFlag) {
            return;
        }
        // A null menu drops the popup reference, so the next non-null menu builds a new popup.
        if(navMap == null) {
            if(userMenuPopup != null) {userMenuPopup = null;}
            return;
        }
        final Drawable userMapBG = getResources().getDrawable(R.drawable.bg_usermenu);
        if (SiteManager.getSiteTheme() != null) {
            // MULTIPLY keeps the drawable's shading under the theme color. Without a theme the
            // background stays untinted.
            userMapBG.setColorFilter(new PorterDuffColorFilter(SiteManager.getSiteTheme().
                    navmenuBackgroundColor, PorterDuff.Mode.MULTIPLY));
        }

        // 280 dp at density 3.0 is 840 px.
        final float userMenuPopupWidth = MENU_WIDTH * getResources().getDisplayMetrics().density;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // navMap must have an icon, since getIcon() is used without a check. Both sizes
                // passed are menuIconHeight, the intrinsic height of menu_user read in onCreate.
                RequestCreator creator = Picasso.get().load(navMap.getIcon().getUrl());
                creator.resize(menuIconHeight, menuIconHeight);
                creator.placeholder(R.drawable.menu_user);
                creator.into(profileMenuCallback);

                // The popup is built once and reused. Later calls only refresh its background, the
                // content description and the anchor tag.
                if (userMenuPopup == null) {
                    userMenuPopup = new ListPopupWindow(BottomLoaderHost.this,
                                                                    null,
                                                                    R.attr.listPopupWindowStyle,0);
                    userMenuPopup.setModal(true);
                    userMenuPopup.setOnItemClickListener(menuItemClick);
                    userMenuPopup.setAnchorView(findViewById(R.id.anchor));
                    // intValue truncates toward zero. For example, 280 at density 1.33 is 372.4,
                    // which becomes 372.
                    userMenuPopup.setWidth(Float.valueOf(userMenuPopupWidth).intValue());
                }
                if (userMenuItem != null) {
                    if (!TextUtils.isEmpty(navMap.getDescription())) {
                        // Above API 26 the description goes on the menu item. On 26 and below only
                        // the action view gets it, and only if one exists.
                        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.O) {
                            userMenuItem.setContentDescription(navMap.getDescription());
                        } else {
                            if (userMenuItem.getActionView() != null) {
                                userMenuItem.getActionView().setContentDescription(navMap.getDescription());
                            }
                        }
                    }
                }
                userMenuPopup.setBackgroundDrawable(userMapBG);
                // the anchor keeps the user menu for the options menu
                findViewById(R.id.anchor).setTag(navMap);
            }
        });
    }

    /**
     * Shows the bottom loading snackbar if it is not already shown.
     */
    public void showBottomLoader() {
        // LENGTH_INDEFINITE keeps the loader up until it is dismissed.
        showBottomLoader(BaseTransientBottomBar.LENGTH_INDEFINITE);
    }
    /** {@inheritDoc} */
    @Override
    public void userMenuUpdate(Menu modMenu) {
        // Null updates are ignored, so an existing popup and anchor tag are kept.
        if(modMenu == null) {
            return;
        }
        // ResultActivity.showMenu sets menuPending when menus are missing. Whichever of the user
        // or navigation menu arrives first clears it, so updateNavigation runs once.
        if(menuPending && this instanceof ModuleActivity) {
            final ModuleActivity that = (ModuleActivity) this;
            menuPending = false;
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    that.updateNavigation();
                }
            });
        }
        setupUserMenu(modMenu);
        supportInvalidateOptionsMenu();
    }

    /**
     * Shows the bottom loading snackbar if it is not already shown.
     * @param duration how long the loader is shown
     */
    public void showBottomLoader(int duration) {
        // an activity that finishes may show after it is dead. avoid this.
        if (isFinishing()) {
            return;
        } else if (snackbar == null || !snackbar.isShown()) {
            ViewGroup parent = findViewById(R.id.content_frame);

            final View customView = LayoutInflater.from(
                    parent.getContext()).inflate(R.layout.snackbar_loader, parent, false);
            snackbar = new LoadingSnackbar(parent, customView,
                    new LoadingSnackbar.SpinnerCallback(customView));
            snackbar.setDuration(duration);

            snackbar.getView().setPadding(0, 0, 0, 0);

            snackbar.show();
        }
    }
    /** {@inheritDoc} */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (drawerToggle != null) {
            drawerToggle.onConfigurationChanged(newConfig);
        }
    }
    /** {@inheritDoc}
     * Sets up the layout, the toolbar and the drawer toggle.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // used to size the profile icon
        menuIconHeight = getResources().getDrawable(R.drawable.menu_user).getIntrinsicHeight();

        // An intent extra LayoutResource may swap the layout. That layout must still contain
        // drawer_layout, left_drawer, left_drawer_list and left_drawer_empty, which are used
        // without null checks. The toolbar may be absent.
        extras = getIntent().getExtras();
        if (extras != null && extras.containsKey("LayoutResource")) {
            setContentView(extras.getInt("LayoutResource"));
        } else {
            setContentView(R.layout.activity_module);
        }
        // left menu access, if we are doing a default nav
        drawerLayout = findViewById(R.id.drawer_layout);
        leftDrawer = findViewById(R.id.left_drawer);
        leftDrawerList = findViewById(R.id.left_drawer_list);
        leftDrawerList.setEmptyView(findViewById(R.id.left_drawer_empty));
        leftDrawerList.setOnItemClickListener(menuItemClick);
        toolbar = findViewById(R.id.toolbar);
        if (toolbar != null) {
            toolbar.setVisibility(View.INVISIBLE);
            setSupportActionBar(toolbar);
            if (getSupportActionBar() != null) {
                getSupportActionBar().hide();
            }
        }

        setupDrawerToggle();
        // The drawer starts locked closed. ResultActivity.showMenu(true) unlocks it.
        drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
    }
    /** {@inheritDoc}
     * Inflates the module activity menu.
     */
    @Override
    public boolean onCreateOptionsMenu(android.view.Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.menu_module_activity, menu);
        return super.onCreateOptionsMenu(menu);
    }
    /** {@inheritDoc} */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        super.onOptionsItemSelected(item);
        if(item.getItemId() == R.id.menu_profile) {
            if(drawerLayout.isDrawerOpen(leftDrawer)) {
                // the drawer is closed while the user menu is shown
                drawerLayout.closeDrawer(leftDrawer,true);
            }
            // The navigation menu is needed before the user menu. Each missing one starts a fetch
            // and returns false, so the user must tap again once data has arrived.
            Menu navigation  = SiteManager.getNavigationMenu();
            if(navigation == null) {
                BottomLoaderHost.FetchNavigationTask rm = new BottomLoaderHost.FetchNavigationTask();
                rm.execute();
                return false;
            }
            Menu navMap = SiteManager.getUserMenu();
            if(navMap == null) {
                BottomLoaderHost.FetchUserMenuTask rm = new BottomLoaderHost.FetchUserMenuTask();
                rm.execute();
                return false;
            }
            // With both menus present but no popup built yet, nothing opens and false is returned.
            if(userMenuPopup != null) {
                    // The adapter is rebuilt on every tap from the current user menu. It is set on
                    // the popup before show(), which builds the popup's list view.
                    if(SiteManager.getUserMenu() != null) {
                        Menu userMenu = SiteManager.getUserMenu();
                        MenuAdapter adapter = new MenuAdapter(userMenu, false);
                        boolean accessibleService = false;
                        // A null manager, a null service list or any Throwable all leave
                        // accessibleService false.
                        try {
                            AccessibilityManager manager =
                                    ContextCompat.getSystemService(this, AccessibilityManager.class);
                            Boolean servicesEnabled = null;
                            if (manager != null) {
                                Collection<AccessibilityServiceInfo> services =
                                        manager.getEnabledAccessibilityServiceList(
                                                AccessibilityServiceInfo.FEEDBACK_SPOKEN);
                                if (services != null) {
                                    servicesEnabled = !services.isEmpty();
                                }
                            }
                            accessibleService = Boolean.TRUE.equals(servicesEnabled);
                        } catch (Throwable ignored) {
                            // treated as no spoken feedback service
                        }

                        // accessibility services should know about this button and its behavior
                        if (accessibleService) {
                            // With spoken feedback on, the adapter is wrapped in MenuListAdapter
                            // with a close_menu row whose action is DismissDialogTask.
                            MenuListAdapter menuListAdapter = new MenuListAdapter(adapter,adapter.getViewTypeCount(), R.layout.user_menu_close_button,
                                    getString(R.string.close_menu), new DismissDialogTask(this));
                            userMenuPopup.setAdapter(menuListAdapter);
                        } else {
                            userMenuPopup.setAdapter(adapter);
                        }
                    }
                    userMenuPopup.show();
                    ListView popupList = userMenuPopup.getListView();
                    if(popupList != null && SiteManager.getUserMenu() != null) {
                        popupList.setContentDescription(SiteManager.getUserMenu().getTitle());
                        int margin = getResources().getInteger(R.integer.menuPadding);
                        // Horizontal padding is a fixed 4 px. Top and bottom both take
                        // menuPadding.
                        popupList.setPadding(4,margin,4, margin);
                    }
                    return true;
            }
            return false;
        } else { // sometimes it just must be the drawer toggle
            return drawerToggle.onOptionsItemSelected(item);
        }
    }
    @Override
    public void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        if (drawerToggle != null) {
            drawerToggle.syncState();
        }
        // A theme loaded before this activity started tints the icon here, after onCreate has set
        // the toolbar, without waiting for a theme update.
        if (SiteManager.getSiteTheme() != null) {
            applyTheme(SiteManager.getSiteTheme());
        }
    }

    /**
     * {@inheritDoc}
     * Updates the title and icon of the user menu item.
     */
    @Override
    public boolean onPrepareOptionsMenu(android.view.Menu menu) {
        super.onPrepareOptionsMenu(menu);
        // this variable enforces our setting a menu icon for the Toolbar.
        userMenuItem = menu.getItem(0);
        // setupUserMenu sets the anchor tag to the user menu. Its presence is what enables the
        // item.
        if(findViewById(R.id.anchor).getTag() != null) {
            Menu navMap = (Menu) findViewById(R.id.anchor).getTag();
            userMenuItem.setEnabled(true);
            CharSequence title = navMap.getTitle();
            if (!TextUtils.isEmpty(title)) {
                userMenuItem.setTitle(navMap.getTitle());
            }
            // A loaded profile image from profileMenuCallback takes priority over the theme's
            // default icon.
            if(drawerLayout.getTag(R.id.drawer_layout) != null) {
                userMenuItem.setIcon((Drawable)drawerLayout.getTag(R.id.drawer_layout));
            } else {
                final SiteTheme siteTheme = SiteManager.getSiteTheme();
                if(siteTheme != null && siteTheme.isDarkTheme()) {
                    userMenuItem.setIcon(R.drawable.menu_user_dark);
                } else {
                    userMenuItem.setIcon(R.drawable.menu_user);
                }
            }
            if(userMenuItem != null && userMenuItem.getIcon() != null) {
                userMenuItem.getIcon().invalidateSelf();
            }
        } else if(SiteManager.getNavigationMenu() == null) {
            userMenuItem.setEnabled(false);
        }

        if (leftDrawerList != null) {
            leftDrawerList.invalidate();
        }
        leftDrawer.invalidate();
        return true;
    }
    /** {@inheritDoc} */
    @Override
    public void onSiteThemeUpdated(){
        SiteTheme theme = SiteManager.getSiteTheme();
        // This runs even with a null theme, clearing any dark tint on the navigation icon.
        applyTheme(theme);
        if ((toolbar != null) && (theme !=null)) {
            ImageStateHolder.INSTANCE.pingImageState(theme);
            toolbar.setTitleTextColor(theme.navbarTextColor);

            setTaskDescription(new ActivityManager.TaskDescription(getTitle() == null ? "" : getTitle().toString(),
                    null,
                    theme.navbarBackgroundColor));
            drawerLayout.setBackgroundColor(theme.navmenuBackgroundColor);
            leftDrawer.setBackgroundColor(theme.navmenuBackgroundColor);
            leftDrawerList.setBackgroundColor(theme.navmenuBackgroundColor);

            // refresh the menus with the new colors
            if (SiteManager.getNavigationMenu() != null) {
                navigationMenuUpdate(SiteManager.getNavigationMenu());
            }
            if (SiteManager.getUserMenu() != null) {
                userMenuUpdate(SiteManager.getUserMenu());
            }
            // This also covers the case where setupUserMenu returned early because the application
            // was not ready, before it set the background.
            if (userMenuPopup != null) {
                Drawable userMapBG =
                        getResources().getDrawable(R.drawable.bg_usermenu);
                userMapBG.setColorFilter(new PorterDuffColorFilter(theme.navmenuBackgroundColor,
                        PorterDuff.Mode.MULTIPLY));
                userMenuPopup.setBackgroundDrawable(userMapBG);
            }

            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    toolbar.invalidate();
                    // forces possible 'changed' menu overflow buttons
                    supportInvalidateOptionsMenu();
                }
            });
        } else {
            Log.w(TAG, "No action bar, no change");
        }
    }
    /** {@inheritDoc} */
    @Override
    public void navigationMenuUpdate(Menu menu){
        // Null menus are ignored. menuPending is shared with userMenuUpdate, and whichever clears
        // it first triggers updateNavigation.
        if(menu != null) {
            if (menuPending && this instanceof ModuleActivity) {
                final ModuleActivity moduleActivity = (ModuleActivity) this;
                menuPending = false;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        moduleActivity.updateNavigation();
                    }
                });
            }
            setupNavigationMenu(menu);
            supportInvalidateOptionsMenu();
        }
    }
}
