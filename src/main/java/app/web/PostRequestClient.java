/*
 * WebView client for pages that can be loaded by POST. While httpMethod is POST and both
 * pendingBody and formData are set, an intercepted POST request shows the bottom loader and parses
 * the body as JSON. Its navigation-parent value becomes the fragment's current URL, and the body
 * is then cleared. When a POST load finishes, the state returns to GET and the fragment URLs are
 * updated unless shouldOverrideUrlLoading flagged a redirect. Navigations are routed through
 * ModuleNavigator for special URLs and schemes, through PageLoader for the "current" label, and
 * through UrlLoadTask for login or cached loads.
 */
package app.web;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Build;
import android.view.inputmethod.InputMethodManager;
import android.webkit.URLUtil;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import app.browser.ReloadableFragment;
import app.browser.WebViewFragment;
import app.fragment.ModuleNavigator;
import app.fragment.PageLoader;
import app.links.LinkInfo;
import app.links.MutableLink;
import app.links.MutableUrl;
import app.ui.tasks.BottomLoaderHost;

import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import welbemex.kurogo.activity.ModuleActivity;

import org.json.JSONException;
import org.json.JSONObject;

public class PostRequestClient extends BaseWebViewClient {
    public static final String TAG =
        PostRequestClient.class.getSimpleName();
    // set when the current load was redirected
    public boolean redirected = false;

    public PostRequestClient(ModuleActivity activity) {
        super(activity);
    }

    /**
     * A value that fails getString raises JSONException, which ends the loop for all remaining
     * keys; errors from setCurrentUrl are caught per key. E.g.
     * {"_kgourl_navigationparent":"/home","x":"1"} calls setCurrentUrl("/home") and ignores x.
     */
    public final void dispatchParams(JSONObject jsonParams) {
        try {
            Iterator<String> keys = jsonParams.keys();
            while( keys.hasNext() ){
                String key = keys.next();
                String value = jsonParams.getString(key);
                // only the navigation parent param is handled
                if (key.equals("_kgourl_navigationparent")) {
                    ModuleActivity activity = PageLoader.getActiveActivity(activityRef);
                    if (activity != null) {
                        WebViewFragment fragment = activity.getCurrentFragment();
                        if (fragment instanceof ReloadableFragment && fragment.webView != null) {
                            try {
                                ReloadableFragment reFrag = (ReloadableFragment) fragment;
                                reFrag.setCurrentUrl(value);
                            } catch (Exception ex) {
                                ex.toString();
                            }
                        }
                    }
                }
            }
        } catch (JSONException e) {
            e.toString();
        }
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        // Delegates, so the base still resets pageLoaded and stops the pending bridge task.
        super.onPageStarted(view, url, favicon);
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        String newUrl;
        // For a POST load, the base finish logic is not run, including script injection and
        // clearing the login return URL.
        if (httpMethod != null && httpMethod.equalsIgnoreCase("POST")) {
            // Clearing the POST state means a later load is not treated as a POST.
            httpMethod = "GET";
            this.pendingBody = null;
            this.formData = null;
            this.handled = false;
            ModuleActivity activity = PageLoader.getActiveActivity(activityRef);
            if (activity != null) {
                WebViewFragment fragment = activity.getCurrentFragment();
                if (fragment != null && fragment instanceof ReloadableFragment
                        && fragment.webView != null) {
                    ReloadableFragment reFrag = (ReloadableFragment) fragment;
                    reFrag.pageLoaded = false;
                    // skip the URL update when the load was redirected
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        // The request overload that reports redirects only exists from API 24, so
                        // only there can a redirect be detected; a redirected load only clears the
                        // flag and leaves the URLs and indicator as they are.
                        if (!redirected) {
                            newUrl = url;
                            if (URLUtil.isNetworkUrl(newUrl)) {
                                // Unlike the base class, the override URL is always replaced here,
                                // whatever handled was.
                                if (reFrag.url == null) {
                                    reFrag.setUrl(newUrl);
                                }
                                reFrag.setOverrideUrl(newUrl);
                            }
                            activity.setLoadingIndicator(false);
                        } else {
                            redirected = false;
                        }
                    } else {
                        // Below API 24 redirects are unknown, so the URLs and indicator are always
                        // updated.
                        newUrl = url;
                        activity.setLoadingIndicator(false);
                        if (URLUtil.isNetworkUrl(newUrl)) {
                            if (reFrag.url == null) {
                                reFrag.setUrl(newUrl);
                            }
                            reFrag.setOverrideUrl(newUrl);
                        }
                    }
                }
            }
            // Cleared after every POST finish so the flag never carries over to the next load.
            redirected = false;
        } else {
            // a redirect of this GET load must not be taken for one of a later POST
            redirected = false;
            super.onPageFinished(view, url);
        }
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        if (request.isRedirect()) {
            // Recorded before delegating, so the finish of this load skips its URL update.
            redirected = true;
        }
        return shouldOverrideUrlLoading(view, request.getUrl().toString());
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        List<String> pathSegments = null;
        MutableUrl mutableUrl = createUrl(url);
        MutableLink link = null;
        if (mutableUrl != null) {
            link = mutableUrl;
        }

        // URLs that fail to parse or have a null getUrl() fall through to the final return
        // true and are not loaded.
        if (mutableUrl != null && mutableUrl.getUrl() != null) {
            // The base covers the offline, foreign-view and login bookkeeping; note that it builds
            // its own MutableUrl from the same string.
            if (super.shouldOverrideUrlLoading(view, url)) {
                return true;
            }
            ModuleActivity activity = PageLoader.getActiveActivity(activityRef);
            WebViewFragment fragment = activity != null ? activity.getCurrentFragment() : null;
            // With no activity or a non-reloadable fragment, the WebView loads the URL itself.
            if (!(fragment instanceof ReloadableFragment)) {
                mutableUrl.getUrl();
                return false;
            }
            ReloadableFragment reloadableFragment = (ReloadableFragment)fragment;

            // Special URLs are tried before schemes, and the first handler that accepts the URL
            // ends the navigation.
            if (ModuleNavigator.handleSpecialUrl(activity, mutableUrl)) {
                mutableUrl.getUrl();
                return true;
            }
            if (ModuleNavigator.handleScheme(activity, mutableUrl)) {
                mutableUrl.getUrl();
                return true;
            }

            // loginPending is consumed here, whatever the result. For a normal navigation, the
            // fragment remembers its current override URL as pendingUrl before leaving it.
            boolean loadFromCache = loginPending || mutableUrl.getUrl().equals(
                    loginReturnUrl);
            loginPending = false;
            if (!loadFromCache) {
                reloadableFragment.pendingUrl = reloadableFragment.overrideUrl;
            }
            LinkInfo linkInfo = mutableUrl;
            if (linkInfo != null) {
                pathSegments = linkInfo.getPathSegments();
            }
            // Matches a whole path segment, e.g. "/people/search/index" gives
            // ["people","search","index"] and matches, while "/research" does not.
            boolean onLeftPane = (pathSegments == null
                    ? Collections.<String>emptyList() : pathSegments).contains("search");
            // Set for every navigation that reaches this point, including ones the WebView then
            // loads itself.
            PageLoader.useCommitNow = true;
            mutableUrl.getUrl();
            // The "current" label reloads through PageLoader on the UI thread, and the WebView
            // load is cancelled.
            if ("current".equals(mutableUrl.getLabel())) {
                // reload the current page from the link
                MutableLink reloadLink = link;
                activity.runOnUiThread(() -> {
                    PageLoader.startPageRequest(activity, reloadLink);
                });
                return true;
            } else if (onLeftPane) {
                InputMethodManager manager = (InputMethodManager)
                        activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                if (manager != null) {
                    // The keyboard is hidden for search pages, and the navigation then falls
                    // through to the load decision below.
                    activity.runOnUiThread(new HideKeyboardTask(manager, view));
                }
            }
            // Ordinary navigations load in the WebView. Cached or login ones open through
            // UrlLoadTask, unless the app is relaunching.
            if (!loadFromCache) {
                return false;
            }
            // While relaunching, even a cached or login navigation is left to the WebView.
            if (!ModuleNavigator.relaunching) {
                activity.runOnUiThread(new UrlLoadTask(activity, mutableUrl));
                return true;
            }
            return false;
        }
        return true;
    }

    @Override
    public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
        String requestUrl = request.getUrl().toString();
        MutableUrl url = createUrl(requestUrl);
        // Returning null lets the WebView fetch the resource itself.
        if (url == null || url.getUrl() == null) {
            return null;
        }

        // The request must be a POST and the client must also be in POST state; the body is
        // applied only if both pendingBody and formData are set.
        if (request.getMethod().equalsIgnoreCase("POST")
                && httpMethod != null && httpMethod.equalsIgnoreCase("POST")) {
            if (pendingBody != null && formData != null) {
                request.getUrl().toString();
                try {
                    BottomLoaderHost host = PageLoader.getActiveActivity(activityRef);
                    if (host != null) {
                        host.showBottomLoader();
                    }
                    // the body is a JSON string
                    JSONObject jsonParams = new JSONObject(pendingBody);
                    dispatchParams(jsonParams);
                    // no longer needed
                    formData = null;
                    pendingBody  = null;
                } catch (Exception e) {
                    e.toString();
                }
            }
        }

        // The base may still answer scheme URLs with an empty page.
        return super.shouldInterceptRequest(view, request);
    }
}
