/*
 * Rebuilds the navigation drawer on the UI thread from a menu model, search state, theme and
 * footer. The navigation button follows whether the model has sections. A search view is added as
 * a list header and themed when search state is given, and hidden otherwise. A footer is built as
 * a text view when it has text, or as a web view for html, and hidden when it has neither. Header
 * and footer views are stored on the host and reused while the list still holds them; the adapter,
 * drawer indicator, options menu and unlocked drawer are applied last.
 */
package app.ui.tasks;

import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.drawerlayout.widget.DrawerLayout;

import app.config.AppPrefs;
import app.links.KgoUrlCreator;
import app.links.MutableUrl;
import app.location.theme.SiteTheme;
import app.fragment.MenuAdapter;
import app.page.headers.MenuLayout;
import app.page.headers.Menu;
import app.page.headers.MenuItemData;
import app.util.ExternalLinkWebViewClient;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

import edu.mbl.m.R;

public final class ToolbarUpdateTask implements Runnable {

    public final BottomLoaderHost activity;
    public final Menu model;
    /**
     * Null means no search header; its query length also decides how much of the hint is drawn
     * transparent.
     */
    public final MenuItemData searchState;
    public final SiteTheme theme;
    /**
     * Gets a new span on each run with search state, so a builder reused across runs keeps the
     * earlier spans as well.
     */
    public final SpannableStringBuilder hint;
    /**
     * Null, or with both html and text empty, hides any footer built earlier.
     */
    public final MenuLayout footer;

    public ToolbarUpdateTask(BottomLoaderHost activity, Menu model, MenuItemData searchState,
                      SiteTheme theme, SpannableStringBuilder hint, MenuLayout footer) {
        this.activity = activity;
        this.model = model;
        this.searchState = searchState;
        this.theme = theme;
        this.hint = hint;
        this.footer = footer;
    }

    @Override
    public void run() {
        BottomLoaderHost activity = this.activity;
        Menu model = this.model;
        MenuItemData searchState = this.searchState;
        SiteTheme theme = this.theme;
        SpannableStringBuilder hint = this.hint;
        MenuLayout footer = this.footer;

        // An empty section list hides the drawer button, otherwise it is shown.
        if (model.getSections().isEmpty()) {
            activity.getToolbar().hideNavigationButton();
        } else {
            activity.getToolbar().showNavigationButton();
        }
        // An empty description leaves the toolbar's current description in place.
        if (!TextUtils.isEmpty(model.getNavigationDescription()) && activity.toolbar != null) {
            activity.toolbar.setNavigationContentDescription(model.getNavigationDescription());
        }

        if (searchState != null) {
            // A view is inflated and added as a header when none is stored or the list holds no
            // header yet; otherwise the stored view is restyled in place.
            if (activity.searchView == null ||
                    activity.leftDrawerList.getHeaderViewsCount() < 1) {
                activity.searchView =
                        (SearchView) LayoutInflater.from(activity)
                                .inflate(R.layout.navmenu_search_view, null);
                activity.leftDrawerList.addHeaderView(activity.searchView);
            }
            ViewGroup searchView = activity.searchView;
            int iconColor = theme.navmenuLinkColor;
            View frame = searchView.findViewById(R.id.search_edit_frame);
            ImageView magnifier = (frame == null) ? null
                    : frame.findViewById(R.id.search_mag_icon);
            // The magnifier is tinted only if both the edit frame and its icon are found.
            if (magnifier instanceof ImageView) {
                magnifier.setColorFilter(iconColor, PorterDuff.Mode.SRC_ATOP);
            }
            EditText edit =
                    activity.searchView.findViewById(R.id.search_src_text);
            edit.setBackgroundColor(theme.navmenuListBackgroundColor);
            edit.setTextColor(theme.navmenuLinkColor);
            ImageView close = activity.searchView.findViewById(R.id.search_close_btn);
            Drawable closeDrawable = close.getDrawable();
            // MULTIPLY scales the icon's colours by the link colour, so white pixels take the link
            // colour and dark pixels stay dark; the magnifier uses SRC_ATOP instead, which
            // replaces its colours outright.
            closeDrawable.setColorFilter(
                    new PorterDuffColorFilter(theme.navmenuLinkColor, PorterDuff.Mode.MULTIPLY));
            edit.setHintTextColor(theme.navmenuLinkColor);
            // The single-argument setTextSize treats baseFontSize as scaled pixels (sp).
            edit.setTextSize(theme.baseFontSize);
            activity.searchView.setBackground(new ColorDrawable(theme.navmenuListBackgroundColor));
            // the first query-length characters of the hint (at most all of it) are drawn transparent
            hint.setSpan(new ForegroundColorSpan(Color.TRANSPARENT), 0,
                    Math.min(searchState.query.length(), hint.length()), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            // With query "ab" and hint "Search", the span covers indices 0 to 2, so "Se" is hidden
            // and "arch" shows; a query longer than the hint hides it all.
            activity.searchView.setQueryHint(hint);
            // A new listener bound to this search state replaces any earlier one.
            activity.searchView.setOnQueryTextListener(new SearchQueryListener(activity, searchState));
            activity.searchView.setVisibility(View.VISIBLE);
        } else {
            // The header is hidden, not removed, so a later run with search state restyles the
            // same view.
            if (activity.leftDrawerList.getHeaderViewsCount() > 0) {
                activity.searchView.setVisibility(View.GONE);
            }
        }

        if (footer != null && (!TextUtils.isEmpty(footer.html) || !TextUtils.isEmpty(footer.text))) {
            // A footer already in the list is made visible again with the content it was first
            // built with; text, html and url from this run are not applied to it.
            if (activity.footerView != null && activity.leftDrawerList.getFooterViewsCount() >= 1) {
                activity.footerView.setVisibility(View.VISIBLE);
            } else {
                // Text takes precedence, so when both text and html are set the html is ignored.
                if (!TextUtils.isEmpty(footer.text)) {
                    TextView textView;
                    activity.footerView =
                            LayoutInflater.from(activity).inflate(R.layout.navmenu_new_footer, null);

                    // With a url, the footer is a link: its tag holds the MutableUrl, and
                    // MenuClickListener passes the view to the host and then closes the drawer.
                    if (!TextUtils.isEmpty(footer.url)) {
                        textView = (TextView) activity.footerView;
                        textView.setTextColor(theme.navmenuLinkColor);
                        activity.footerView.setClickable(true);
                        // Throws the checked exception unchecked when the app and base URLs have
                        // not been initialised.
                        if (KgoUrlCreator.getAppUrl == null || KgoUrlCreator.getBaseUrl == null) {
                            throw sneakyThrow(new Exception(
                                    "KgoUrlCreator.init() must be called before calling create()"));
                        }
                        activity.footerView.setTag(new MutableUrl(footer.url,
                                KgoUrlCreator.getAppUrl, KgoUrlCreator.getBaseUrl));
                        activity.footerView.setOnClickListener(new MenuClickListener(activity));
                    } else {
                        textView = (TextView) activity.footerView;
                        // Without a url the text takes the theme's footer text colour.
                        textView.setTextColor(theme.navmenuFooterTextColor);
                        activity.footerView.setClickable(false);
                    }

                    // On API 24 and later the compact HTML mode is used; older versions only have
                    // the one-argument form.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        textView.setText(Html.fromHtml(footer.text, Html.FROM_HTML_MODE_COMPACT));
                    } else {
                        //noinspection deprecation
                        textView.setText(Html.fromHtml(footer.text));
                    }
                } else {
                    // The html footer is a WebView that never uses the cache, sends the app's user
                    // agent and resolves relative links against the last app URL.
                    activity.footerView =
                            LayoutInflater.from(activity).inflate(R.layout.navmenu_footer, null);
                    activity.footerView.setClickable(false);
                    WebView wv = ((WebView) activity.footerView);
                    wv.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
                    wv.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
                    wv.getSettings().setUserAgentString(AppPrefs.getUserAgent());
                    wv.getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH);
                    wv.setWebViewClient(new ExternalLinkWebViewClient());
                    ((WebView) activity.footerView).loadDataWithBaseURL(
                            AppPrefs.getLastAppUrl(),
                            footer.html,
                            "text/html",
                            "utf-8",
                            null);
                    activity.footerView.setBackgroundColor(theme.navmenuListBackgroundColor);
                    // footer.height is in dp and is scaled by the screen density, then truncated;
                    // for example 50 × 1.5 gives 75 px.
                    int heightInPixels = Float.valueOf(
                            footer.height * activity.getResources().getDisplayMetrics().density)
                            .intValue();
                    AbsListView.LayoutParams lp = new AbsListView.LayoutParams(ViewGroup
                            .LayoutParams.MATCH_PARENT, heightInPixels);
                    activity.footerView.setLayoutParams(lp);
                }
                // Older Android versions require header and footer views to be added before
                // setAdapter, which is why the adapter is set after this step.
                activity.leftDrawerList.addFooterView(activity.footerView);
            }
        } else {
            // footerView exists only if an earlier run had footer content.
            if (activity.footerView != null) {
                activity.footerView.setVisibility(View.GONE);
            }
        }

        // At density 2.0 the 44 dp icon is 88 px, so the primary image is resized to 88 × 88 and
        // delivered to the host's navTargetCallback.
        if (theme.navbarIconStyle == null) {
            int height = (int) TypedValue
                    .applyDimension(TypedValue.COMPLEX_UNIT_DIP, 44,
                            activity.getResources().getDisplayMetrics());
            RequestCreator req =
                    Picasso.get().load(model.getPrimary().getUrl());
            req.resize(height, height);
            req.into(activity.navTargetCallback);
        }

        // A new adapter is created from the model on each run, replacing the previous one.
        activity.leftDrawerList.setAdapter(new MenuAdapter(model, true));
        androidx.appcompat.app.ActionBarDrawerToggle toggle = activity.drawerToggle;
        // Runs once per toggle; later runs find the indicator enabled and skip this update.
        if (!toggle.isDrawerIndicatorEnabled()) {
            toggle.setDrawerIndicatorEnabled(true);
        }
        // Rebuilds the options menu so it reflects the updated drawer.
        activity.supportInvalidateOptionsMenu();
        // unlocked
        activity.drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
        if (activity.searchView != null) {
            int [] attr = new int[1];
            attr[0] = android.R.attr.actionBarSize;
            TypedArray a = activity.getTheme().obtainStyledAttributes(attr);
            // getDimension returns pixels and falls back to 0 when the theme lacks actionBarSize.
            Float searchBarHeight = a.getDimension(0, 0);
            activity.searchView.setMinimumHeight(searchBarHeight.intValue());
        }
    }

    // throws a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // Because of erasure the cast to T is unchecked, so the original exception is thrown
        // unchanged; the RuntimeException return type only lets callers write throw
        // sneakyThrow(...).
        throw (T) thrown;
    }
}
