/*
 * Picks the fragment that will show a link and passes it, with the link and page data, to
 * PageLoader.showFragment. A link not of type external opens in a ReloadableFragment, carrying the
 * URL as its "url" argument, the page headers as pageOptions and the Referer as pendingUrl. An
 * external link opens in a BrowserFragment unless it has the _kgourl_nativebrowser parameter. With
 * that parameter, "internal_page" selects a NoNavBrowserFragment, and any other value reuses a
 * ReloadableFragment only when the current reloadable page is on the same host, falling back to a
 * BrowserFragment. Checked exceptions escape unchecked through sneakyThrow.
 */
package app.fragment;

import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import app.browser.BrowserFragment;
import app.browser.NoNavBrowserFragment;
import app.browser.ReloadableFragment;
import app.browser.WebViewFragment;
import app.links.KgoUrlCreator;
import app.links.MutableLink;
import app.links.MutableUrl;
import app.page.headers.PageHeaders;

import okhttp3.Headers;

import welbemex.kurogo.activity.ModuleActivity;

public final class UrlNavigationRunnable implements Runnable {
    public final ModuleActivity activity;
    public final Headers headers;
    public final PageHeaders pageHeaders;
    public final String[] pageData;
    public final MutableLink request;

    public UrlNavigationRunnable(ModuleActivity moduleActivity, PageHeaders pageHeaders, Headers requestHeaders, MutableLink kgoUrl, String[] pageData) {
        this.activity = moduleActivity;
        this.pageHeaders = pageHeaders;
        this.headers = requestHeaders;
        this.request = kgoUrl;
        this.pageData = pageData;
    }

    @Override
    public final void run() {
        try {
            ModuleActivity moduleActivity = this.activity;
            PageHeaders pageHeaders = this.pageHeaders;
            Headers requestHeaders = this.headers;
            MutableLink kgoUrl = this.request;
            String[] pageData = this.pageData;
            // Null when the request had no Referer header; that null is stored as pendingUrl
            // unchanged.
            String referer = requestHeaders.get("Referer");
            WebViewFragment fragment;
            ReloadableFragment reloadableFragment;
            if (!kgoUrl.isType("external")) {
                String url = kgoUrl.getUrl();
                reloadableFragment = new ReloadableFragment();
                fragment = reloadableFragment;
                Bundle bundle = new Bundle();
                bundle.putString("url", url);
                fragment.setArguments(bundle);
                reloadableFragment.pageOptions = pageHeaders;
                fragment.pendingUrl = referer;
            } else if (!kgoUrl.hasParam("_kgourl_nativebrowser")) {
                // This plain external branch sets neither pageOptions nor pendingUrl.
                fragment = BrowserFragment.newInstance(kgoUrl.getUrl());
            } else {
                // Comparing from the constant side makes an absent parameter count as not
                // internal_page.
                boolean internalPage = "internal_page".equals(kgoUrl.getParam("_kgourl_nativebrowser"));
                fragment = null;
                if (internalPage) {
                    kgoUrl.getUrl();
                    String url = kgoUrl.getUrl();
                    NoNavBrowserFragment noNavBrowserFragment = new NoNavBrowserFragment();
                    fragment = noNavBrowserFragment;
                    Bundle bundle = new Bundle();
                    bundle.putString("url", url);
                    fragment.setArguments(bundle);
                    noNavBrowserFragment.pageOptions = pageHeaders;
                } else {
                    // Only a current ReloadableFragment can keep the link in the app; any other
                    // current fragment leads to the BrowserFragment fallback.
                    WebViewFragment webViewFragment = moduleActivity.getCurrentFragment();
                    if (webViewFragment instanceof ReloadableFragment) {
                        String currentUrl = ((ReloadableFragment) webViewFragment).url;
                        // Within this method the check runs only on this path, so an uninitialized
                        // KgoUrlCreator breaks same-host reuse but not the other branches.
                        if (!(KgoUrlCreator.getAppUrl != null && KgoUrlCreator.getBaseUrl != null)) {
                            throw new Exception("KgoUrlCreator.init() must be called before calling create()");
                        }
                        MutableUrl currentLink = currentUrl == null ? null : new MutableUrl(currentUrl, KgoUrlCreator.getAppUrl, KgoUrlCreator.getBaseUrl);
                        if (!(currentLink == null || TextUtils.isEmpty(currentLink.getUrl()))) {
                            String currentHost = Uri.parse(currentLink.getUrl()).getHost();
                            String targetHost = Uri.parse(kgoUrl.getUrl()).getHost();
                            // Hosts are compared exactly. A current page and a target both on host
                            // A keep a ReloadableFragment, while host B, or a target with no host,
                            // falls through. The Referer is added after the fallback check below.
                            if (targetHost != null && targetHost.equals(currentHost)) {
                                String url = kgoUrl.getUrl();
                                reloadableFragment = new ReloadableFragment();
                                fragment = reloadableFragment;
                                Bundle bundle = new Bundle();
                                bundle.putString("url", url);
                                fragment.setArguments(bundle);
                                reloadableFragment.pageOptions = pageHeaders;
                                kgoUrl.getUrl();
                            }
                        }
                    }
                }
                if (fragment == null) {
                    kgoUrl.getUrl();
                    fragment = BrowserFragment.newInstance(kgoUrl.getUrl());
                }
                // Every fragment from the native-browser branch, the fallback BrowserFragment
                // included, gets the Referer.
                fragment.pendingUrl = referer;
            }
            PageLoader.showFragment(moduleActivity, kgoUrl, fragment, pageData);
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    // Rethrows any throwable without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
