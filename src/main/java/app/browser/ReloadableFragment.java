/*
 * Hosts one web page in a fragment with pull-to-refresh and keeps the page's url fields in
 * normalized form by passing every input through createUrl. onRefresh picks which url to reload,
 * and loadRequest hands it to a ReloadTask and publishes whether the page url belongs to the home
 * site. Three ImageStateHolder observers and applyPageOptions keep the toolbar title, colors and
 * background in step with the page. onCreateView must run before onViewCreated, onResume and
 * onRefresh, because it assigns the webView and swipeRefresh fields they use. createUrl throws
 * unless KgoUrlCreator's app and base url providers are already set.
 */
package app.browser;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RectShape;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.URLUtil;
import android.webkit.WebView;

import androidx.appcompat.app.ActionBar;
import androidx.fragment.app.FragmentActivity;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.auth.CacheChecker;
import app.fragment.ModuleNavigator;
import app.links.KgoUrlCreator;
import app.links.LinkInfo;
import app.links.MutableLink;
import app.links.MutableUrl;
import app.location.theme.SiteManager;
import app.location.theme.SiteTheme;
import app.page.headers.PageHeaders;
import app.util.ImageStateHolder;
import app.util.VersionUtils;
import app.web.InterceptScripts;
import app.web.JsValueSink;
import app.web.PostRequestClient;
import app.web.WebViewConfigurator;
import edu.mbl.m.R;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;
import welbemex.kurogo.activity.ModuleActivity;
import welbemex.kurogo.application.KurogoApplication;
import welbemex.kurogo.webview.KgouiWebView;

/**
 * Acts as its own SwipeRefreshLayout listener, so a pull gesture calls onRefresh on this instance.
 */
public class ReloadableFragment extends WebViewFragment implements SwipeRefreshLayout.OnRefreshListener {
    public static final String TAG = ReloadableFragment.class.getSimpleName();

    /**
     * Each of these three fields holds the url produced by createUrl(...).getUrl() through its
     * setter, or null after the setter receives null or an empty string. A non-empty input that
     * normalizes to null leaves the previous value unchanged.
     */
    public volatile String overrideUrl = null;
    public volatile String cachedUrl = null;
    public volatile String currentUrl = null;

    // NOTE: `url` is the page's own url. If `overrideUrl` is set, it takes
    // precedence over `url` when the page is refreshed.
    public volatile String url = null;
    public volatile PageHeaders pageOptions;
    public volatile boolean started = false;
    // Set by ModuleNavigator.popBack once back has reloaded this page's start url.
    public boolean returnedToStart = false;

    /**
     * Serves both as the web view's client and as the target of the "interception" JavaScript
     * interface, and is rebuilt in every onViewCreated.
     */
    public PostRequestClient interceptClient;

    @Override
    public View onCreateView(
            LayoutInflater inflater,
            ViewGroup container,
            Bundle savedInstanceState
    ) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        if (view == null) {
            return null;
        }

        // These fields must be assigned here, before onViewCreated configures webView and before
        // onResume or onRefresh touch swipeRefresh.
        webView = view.findViewById(R.id.boringWebViewWV);
        swipeRefresh = view.findViewById(R.id.pullToRefreshContainer);
        // setup refresh listener which triggers new data loading
        swipeRefresh.setOnRefreshListener(this);
        ((KgouiWebView) webView).setParentSwipeRefreshLayout(swipeRefresh);
        bottomBar = view.findViewById(R.id.bottomBarLoader);
        setHasOptionsMenu(true);

        // All three observers are bound to the view lifecycle, so they stop receiving updates once
        // the view is destroyed, and each receives this fragment so it can update its UI.
        ImageStateHolder.INSTANCE.getBitmapMediator().observe(getViewLifecycleOwner(),
                new ImageObserver(this));
        ImageStateHolder.INSTANCE.getStateLiveData().observe(getViewLifecycleOwner(),
                new ContentObserver(this));
        ImageStateHolder.INSTANCE.getFlagMediator().observe(getViewLifecycleOwner(),
                new TitleObserver(this));
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // stop any page load that may still be in progress
        if (webView != null) {
            webView.stopLoading();
        }
        // Detaches the swipe layout from the web view so the web view no longer refers to a layout
        // that belongs to the destroyed view.
        if (webView != null) {
            ((KgouiWebView) webView).setParentSwipeRefreshLayout(null);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // reset to not show the loading icon
        if (swipeRefresh.isRefreshing()) {
            // A spinner left running from an earlier refresh would otherwise stay visible after
            // the fragment returns.
            swipeRefresh.setRefreshing(false);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        ModuleActivity activity = (ModuleActivity) getActivity();
        if (activity == null) {
            return;
        }
        // While the toolbar carries a tag under the refresh key, the spinner is left as it is.
        if (!isAdded() || activity.getToolbar().getTag(R.string.refresh) != null) {
            return;
        }
        // reset to not show the loading icon
        if (swipeRefresh.isRefreshing()) {
            swipeRefresh.setRefreshing(false);
        }
        isAdded();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The argument url is used only when no url has been set yet, so a url set earlier through
        // setUrl is not replaced. setUrl also normalizes the value and publishes its visibility.
        if (getArguments() != null && url == null) {
            setUrl(getArguments().getString("url"));
        }
        if (getActivity() != null) {
            WebViewConfigurator.configureSettings(getActivity(), webView);
            // The client has to exist before the interface on the next line and the web view
            // client at the end of this method are set up with it.
            interceptClient = new PostRequestClient(((ModuleActivity) getActivity()));
        }
        webView.addJavascriptInterface(new InterceptScripts(interceptClient), "interception");

        webView.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);
        KgouiWebView kgouiWebView = (KgouiWebView) webView;
        // The sink and its "customQuery" interface are added only when the web view has no sink
        // yet, so the interface is registered once per web view.
        if (kgouiWebView.javascriptResultSink == null) {
            kgouiWebView.javascriptResultSink = new JsValueSink(kgouiWebView, "customQuery");
            kgouiWebView.addJavascriptInterface(kgouiWebView.javascriptResultSink, "customQuery");
        }
        webView.setWebViewClient(interceptClient);
    }

    /**
     * Called when you wish to start a data refresh.
     */
    @Override
    public void onRefresh() {
        // Clears the flag so that this refresh may show its loader.
        ModuleNavigator.suppressLoader = false;
        if (getContext() != null && !KurogoApplication.isNetworkConnected(getContext())) {
            Log.w(TAG, "no network, cancel onRefresh");
            // Without a network the pull is cancelled and the spinner stopped, so the current page
            // stays as it is.
            swipeRefresh.setRefreshing(false);
            return;
        }
        ModuleActivity activity = (ModuleActivity) getActivity();
        if ((activity != null) && (activity.getSupportActionBar() != null)) {
            CharSequence title = activity.getSupportActionBar().getTitle();
            if (title != null) {
                // Keeps the current title on the web view, so applyPageOptions can put it back
                // when a reload brings no page options and the action bar title is empty.
                webView.setTag(title);
            }
        }

        // Precedence is overrideUrl, then url, then whatever the web view currently shows.
        String urlForLink = null;
        if (overrideUrl != null) {
            urlForLink = overrideUrl;
        } else if (url != null) {
            urlForLink = url;
        } else {
            // without an overridden url or page url, use the web view's current url
            urlForLink = webView.getUrl();
        }

        // For example, a page shown as "data:text/html,..." fails this test and is replaced by the
        // normalized page url. If url is null as well, the home url is used instead.
        if (TextUtils.isEmpty(urlForLink) || !URLUtil.isValidUrl(urlForLink) || URLUtil.isDataUrl(urlForLink)) {
            // if there is no valid url OR a data url is loaded, reset urlForLink
            // back to the page's url.
            if (url == null) {
                // This writes the field itself, so later refreshes and isUrlValid also see the
                // home url.
                url = SiteManager.homeUrl;
            }
            MutableUrl link = createUrl(url);
            if (link != null) {
                urlForLink = link.getUrl();
            }
        }

        // resolve the link to reload; fall back to the page's url if its url is not valid.
        MutableLink targetLink = KgoUrlCreator.create(urlForLink);

        if (targetLink != null && URLUtil.isValidUrl(targetLink.getUrl())) {
            loadRequest(targetLink, false); // reload page
        } else {
            // Second fallback: the page's own url is used when the chosen link can't be built or
            // isn't a valid url. If that link can't be built either, nothing is loaded.
            MutableLink homeLink = KgoUrlCreator.create(url);
            if (homeLink != null) {
                loadRequest(homeLink, false); // reload the page's url
            }
        }
    }

    @Override
    public String getViewModelKey() {
        // The key follows the "url" argument. Every instance without arguments shares the one
        // fixed key.
        Bundle arguments = getArguments();
        if (arguments != null) {
            return arguments.getString("url");
        }
        return "OKGoFragment";
    }

    @Override
    public void bindViewModel(MutableLink kgoUrl) {
        loadRequest(kgoUrl, false);
    }

    /**
     * Returns true only when url is set, normalizes to a link, a home url is known and the link is
     * on the same site as that home url.
     */
    public boolean isUrlValid() {
        String argsUrl = url;
        MutableUrl link = createUrl(argsUrl);
        return (url != null) && (link != null) && (SiteManager.homeUrl != null)
                && SiteManager.isSameSite(link.getUrl());
    }

    public void loadRequest(MutableLink link, boolean forceReload) {
        // Once the page has loaded, every later request returns here without starting a task or
        // publishing visibility.
        if (this.pageLoaded) {
            if (link != null) {
                link.getUrl();
            }
            return;
        }

        // With no link given, url is taken from the "url" argument and then from the home url.
        // With no arguments at all, url can stay null, createUrl returns null and no task starts.
        if (link == null) {
            if (url == null) {
                Bundle arguments = getArguments();
                if (arguments != null) {
                    url = arguments.getString("url");
                    if (url == null) {
                        url = SiteManager.homeUrl;
                    }
                }
            }
            MutableUrl pageLink = createUrl(url);

            if (pageLink != null) {
                // show the bottom loader right away when not refreshing and the url is cached
                if (!swipeRefresh.isRefreshing() && CacheChecker.isCached(pageLink.getUrl())) {
                    FragmentActivity activity = getActivity();
                    if (activity instanceof ModuleActivity) {
                        // a loader shown here is this load's own: ReloadTask must not take it for another load
                        forceReload = forceReload || !((ModuleActivity) activity).isLoadingNow();
                        ((ModuleActivity) activity).showBottomLoader();
                    }
                }
                ReloadTask reloadTask = new ReloadTask(this, pendingUrl, pageLink.getUrl());
                reloadTask.forceReload = forceReload;
                reloadTask.execute(Boolean.TRUE);
            }
        } else {
            // In this branch the forceReload argument is not handed to the task.
            ReloadTask reloadTask = new ReloadTask(this, pendingUrl, link.getUrl());
            reloadTask.execute();
            // Storing the link's url after the task starts makes later refreshes and isUrlValid
            // use this link.
            url = link.getUrl();
        }
        ImageStateHolder.INSTANCE.getVisibleLiveData().setValue(isUrlValid());
    }

    /**
     * Null or empty clears the override, so refreshes go back to url. Otherwise the normalized url
     * is stored when one results.
     */
    public void setOverrideUrl(String overrideUrl) {
        if ((overrideUrl != null) && (!overrideUrl.isEmpty())) {
            MutableUrl link = createUrl(overrideUrl);
            if ((link != null) && (link.getUrl() != null)) {
                this.overrideUrl = link.getUrl();
            }
        } else {
            this.overrideUrl = null;
        }
    }

    public void setCachedUrl(String cachedUrl) {
        if ((cachedUrl != null) && (!cachedUrl.isEmpty())) {
            MutableUrl link = createUrl(cachedUrl);
            if ((link != null) && (link.getUrl() != null)) {
                this.cachedUrl = link.getUrl();
            }
        } else {
            this.cachedUrl = null;
        }
    }

    /**
     * Module targets are kept as names. "current" becomes the label of this page's url, or stays
     * "current" when there is no label. When url is null, the field stays unchanged in that case.
     * Any other value is normalized like a url.
     */
    public void setCurrentUrl(String currentUrl) {
        if ((currentUrl != null) && (!currentUrl.isEmpty())) {
            // don't attempt to get a url if currentUrl is a module target.
            if (LinkInfo.Constants.MODULE_TARGETS.contains(currentUrl)) {
                // "current" resolves to the label of this page's url, if it has one.
                if (currentUrl.equals("current")) {
                    MutableUrl link = createUrl(url);
                    if (link != null) {
                        if (link.getLabel() != null) {
                            this.currentUrl = link.getLabel();
                        }
                        else {
                            this.currentUrl = currentUrl;
                        }
                    }
                }
                else {
                    this.currentUrl = currentUrl;
                }
            }
            else {
                MutableUrl link = createUrl(currentUrl);
                if ((link != null) && (link.getUrl() != null)) {
                    this.currentUrl = link.getUrl();
                }
            }
        } else {
            this.currentUrl = null;
        }
    }

    /**
     * With options, pull-to-refresh follows options.pullToRefresh, and the title comes from
     * options.title or else from the web view's page title. Without options, the title saved by
     * onRefresh is restored and pull-to-refresh is turned off.
     */
    public void applyPageOptions(PageHeaders options) {
        ModuleActivity activity = (ModuleActivity) getActivity();
        if (activity == null) {
            Log.w(TAG, "Activity is null when setting UI for page options.");
            return;
        }

        if (options != null) {
            this.swipeRefresh.setEnabled(options.pullToRefresh);
            // The tag mirrors the enabled state as a Boolean, so other code can read it from the
            // view.
            this.swipeRefresh.setTag(options.pullToRefresh ? Boolean.TRUE : Boolean.FALSE);

            SiteTheme navTheme = SiteManager.getSiteTheme();
            if (navTheme != null) {
                activity.getToolbar().setTitleTextColor(navTheme.navbarTextColor);
            }

            if (activity.getSupportActionBar() !=  null) {
                String title = "";
                if (!TextUtils.isEmpty(options.title)) {
                    title = options.title;
                }
                else {
                    title = VersionUtils.getPageTitle(this.webView);
                }
                activity.getSupportActionBar().setTitle(title);
            }
        }
        else {
            Log.e(TAG, "null options, check for title in tag");
            if (this.webView.getTag() != null &&
                    activity.getSupportActionBar() != null &&
                    TextUtils.isEmpty(activity.getSupportActionBar().getTitle())) {
                activity.getSupportActionBar().setTitle((CharSequence) this.webView.getTag());
                // The saved title is replaced with an empty string once it has been used.
                this.webView.setTag("");
            }
            this.swipeRefresh.setEnabled(false);
            this.swipeRefresh.setTag(Boolean.FALSE);
        }
    }

    @Override
    public int getLayoutResId() {
        return R.layout.fragment_kgo;
    }

    /**
     * Returns quietly when there is no activity, no action bar or no theme. A bitmap is drawn
     * centered over a rectangle filled with the navbar background color, so the color shows around
     * it. Without a bitmap the plain color is used.
     */
    public final void setActionBarBackground(Bitmap bitmap, SiteTheme theme) {
        ModuleActivity activity = (ModuleActivity) getActivity();
        if (activity == null) {
            return;
        }

        ActionBar actionBar = activity.getSupportActionBar();
        if (actionBar == null) {
            return;
        }

        if (theme == null) {
            return;
        }

        if (bitmap != null) {
            final BitmapDrawable bg = new BitmapDrawable(getResources(), bitmap);
            bg.setGravity(Gravity.CENTER);

            ShapeDrawable shape = new ShapeDrawable(new RectShape());
            shape.getPaint().setColor(theme.navbarBackgroundColor);

            // Layer order matters: the shape comes first and is drawn beneath the bitmap.
            LayerDrawable layered = new LayerDrawable(new Drawable[]{shape,bg});
            actionBar.setBackgroundDrawable(layered);
        } else {
            actionBar.setBackgroundDrawable(new ColorDrawable(theme.navbarBackgroundColor));
        }
    }

    public void setUrl(String url) {
        if ((url != null) && (!url.isEmpty())) {
            MutableUrl link = createUrl(url);
            if ((link != null) && (link.getUrl() != null)) {
                this.url = link.getUrl();
            }
        } else {
            this.url = null;
        }

        // Visibility is published on every call, even when url did not change or was cleared.
        ImageStateHolder.INSTANCE.getVisibleLiveData().setValue(this.isUrlValid());
    }

    // Builds a url from the app and base url providers of KgoUrlCreator; null for a null url.
    private static MutableUrl createUrl(String url) {
        // This check comes before the null test, so even createUrl(null) throws while the
        // providers are unset.
        if (KgoUrlCreator.getAppUrl == null || KgoUrlCreator.getBaseUrl == null) {
            throw sneakyThrow(new Exception("KgoUrlCreator.init() must be called before calling create()"));
        }
        if (url == null) {
            return null;
        }
        Function0<String> getAppUrl = KgoUrlCreator.getAppUrl;
        if (getAppUrl == null) {
            Intrinsics.throwUninitializedPropertyAccessException("getAppUrl");
            throw null;
        }
        Function0<String> getBaseUrl = KgoUrlCreator.getBaseUrl;
        if (getBaseUrl == null) {
            Intrinsics.throwUninitializedPropertyAccessException("getBaseUrl");
            throw null;
        }
        return new MutableUrl(url, getAppUrl, getBaseUrl);
    }

    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is unchecked and erased at run time, so the checked exception passes
        // through undeclared. The RuntimeException return type lets callers write "throw
        // sneakyThrow(...)".
        throw (T) thrown;
    }
}
