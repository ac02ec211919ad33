/*
 * Shows a page in a webview inside a pull-to-refresh container, reusing the BrowserFragment load
 * flow with its own layout ids, view-model key and page type. onCreateView rebinds webView and
 * bottomBar to this layout after the parent's lookup. A pull reloads the current page through
 * bindViewModel, and onLoadFinished stops the spinner.
 */
package app.browser;

import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.URLUtil;
import android.webkit.WebView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import edu.mbl.m.R;

import welbemex.kurogo.application.KurogoApplication;
import welbemex.kurogo.views.BottomBarLoader;

/**
 * Browser page without the navigation buttons.
 * Pull to refresh reloads the page.
 */
public class NoNavBrowserFragment extends BrowserFragment implements SwipeRefreshLayout.OnRefreshListener {
    public static final String TAG = NoNavBrowserFragment.class.getSimpleName();

    @Override
    public int getLayoutResId() {
        return R.layout.fragment_browser_no_nav;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        if (view == null) { return null; }
        // The parent looked up the other layout's ids, so webView and bottomBar are reassigned
        // here; bottomMenu keeps what the parent found, and when it is null all button logic is
        // skipped.
        webView = (WebView)view.findViewById(R.id.boringWebViewWV);

        bottomBar = (BottomBarLoader)view.findViewById(R.id.bottomBarLoader);

        if (getArguments() != null) {
            currentUrl = getArguments().getString("url");
        }

        swipeRefresh = (SwipeRefreshLayout)view.findViewById(R.id.pullToRefreshContainer);
        // The fragment listens itself, so onRefresh runs on each pull.
        swipeRefresh.setOnRefreshListener(this);
        return view;
    }

    @Override
    public void onRefresh() {
        // Offline, the spinner stops at once and nothing loads; without a context the network
        // check is skipped.
        if (getContext() != null && !KurogoApplication.isNetworkConnected(getContext())) {
            Log.w(TAG, "no network, cancel onRefresh");
            swipeRefresh.setRefreshing(false);
            return;
        }
        String checkUrl = webView.getUrl();
        // E.g. a data: page, an invalid URL or an empty webview URL falls back to currentUrl.
        if (TextUtils.isEmpty(checkUrl) || !URLUtil.isValidUrl(checkUrl) || URLUtil.isDataUrl(checkUrl)) {
            checkUrl = currentUrl;
        }
        // A non-null link makes this a deep-link load through the parent task, and onLoadFinished
        // stops the spinner.
        bindViewModel(createLink(checkUrl));
    }

    @Override
    public String getViewModelKey() {
        return getArguments() != null ? getArguments().getString("url") : "OKBrowserFragmentNoNav";
    }

    @Override
    public void onLoadFinished() {
        super.onLoadFinished();
        if (getActivity() != null) {
            if (swipeRefresh.isRefreshing()) {
                swipeRefresh.setRefreshing(false);
            }

        }
    }

    @Override
    public String getPageType() {
        // The parent's onViewCreated passes this to FragmentWebViewClient in place of "internal".
        return "internal_page";
    }
}
