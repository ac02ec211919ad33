package app.browser;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.auth.CacheChecker;
import app.error.AppError;
import app.fragment.ModuleNavigator;
import app.fragment.PageLoader;
import app.links.KgoUrlCreator;
import app.links.MutableUrl;
import app.net.HttpResponse;
import app.page.headers.PageHeaders;

import java.lang.ref.WeakReference;

import welbemex.kurogo.activity.ModuleActivity;

/**
 * Fetches a page for a WebViewFragment off the UI thread. Page data is rendered in onPostExecute,
 * and null shows an error unless the task was cancelled.
 */
public class ReloadTask extends AsyncTask<Object, Void, String[]> {
    public static final String TAG = ReloadTask.class.getSimpleName();

    /**
     * Held weakly so a pending request does not keep a closed fragment alive.
     */
    public final WeakReference<WebViewFragment> fragmentRef;
    public final String url;
    public String currentUrl;
    public boolean skipCache;
    public boolean forceReload;

    public ReloadTask(WebViewFragment fragment, String target, String pageUrl) {
        fragmentRef = new WeakReference<>(fragment);
        url = target;
        currentUrl = pageUrl;
        // Set when the task is built and cleared in onPostExecute only if the fragment's host is
        // still a d.b.c.j_2.
        fragment.pageLoaded = true;
        // A snapshot of the flag. It is reset after a fresh fetch, so only one request bypasses
        // the cache per setting.
        skipCache = ModuleNavigator.suppressLoader;
    }

    @Override
    public String[] doInBackground(Object... params) {
        final WebViewFragment fragment = fragmentRef.get();
        if (fragment == null || fragment.g() == null) {
            cancel(true);
            return null;
        }

        final d.p.a.e_2 ctx = fragment.g();
        final HttpResponse response;
        Context reqContext = fragment.k();
        if (skipCache) {
            // currentUrl must be non-null here. When url differs, chained.getMimeType() is sent as
            // Referer when present, otherwise url itself.
            if (url != null && !currentUrl.equals(url)) {
                if (KgoUrlCreator.getAppUrl == null || KgoUrlCreator.getBaseUrl == null) {
                    throw sneakyThrow(new Exception("KgoUrlCreator.init() must be called before calling create()"));
                }
                MutableUrl chained = url != null
                        ? new MutableUrl(url, KgoUrlCreator.getAppUrl, KgoUrlCreator.getBaseUrl) : null;
                if (chained != null) {
                    String referer = chained.getMimeType();
                    if (referer != null) {
                        response = CacheChecker.fetchFreshWithReferer(reqContext,
                                CacheChecker.withHeader(currentUrl, "Referer", referer));
                    } else {
                        response = CacheChecker.fetchFreshWithReferer(reqContext,
                                CacheChecker.withHeader(currentUrl, "Referer", url));
                    }
                } else {
                    response = CacheChecker.fetchFreshWithReferer(reqContext,
                            CacheChecker.withHeader(currentUrl, "Referer", url));
                }
            } else {
                response = CacheChecker.fetchFresh(reqContext, currentUrl);
            }
            ModuleNavigator.suppressLoader = false;
        } else {
            // In cached mode, a load already running cancels this one unless forceReload is set.
            if (ctx instanceof ModuleActivity && ((ModuleActivity) ctx).isLoadingNow() && !forceReload) {
                /* avoid overlapping requests
                 */
                cancel(true);
                return null;
            }
            if (url != null && !currentUrl.equals(url)) {
                if (KgoUrlCreator.getAppUrl == null || KgoUrlCreator.getBaseUrl == null) {
                    throw sneakyThrow(new Exception("KgoUrlCreator.init() must be called before calling create()"));
                }
                MutableUrl chained = url != null
                        ? new MutableUrl(url, KgoUrlCreator.getAppUrl, KgoUrlCreator.getBaseUrl) : null;
                if (chained != null) {
                    String referer = chained.getMimeType();
                    if (referer != null) {
                        response = CacheChecker.fetchWithReferer(reqContext,
                                CacheChecker.withHeader(currentUrl, "Referer", referer));
                    } else {
                        response = CacheChecker.fetchFreshWithReferer(reqContext,
                                CacheChecker.withHeader(currentUrl, "Referer", url));
                    }
                } else {
                    response = CacheChecker.fetchWithReferer(reqContext,
                            CacheChecker.withHeader(currentUrl, "Referer", url));
                }
            } else {
                response = CacheChecker.fetch(reqContext, currentUrl);
            }
        }

        if (response == null || !response.isSuccessful()) {
            Log.w(TAG, "unsuccessful reload task " + (response == null ? "null response" : response.statusCode));
            /* if redirection is set, trigger the new location without reloading
             */
            if (response != null && response.isRedirect()) {
                String location = response.getHeader("Location");

                if (KgoUrlCreator.getAppUrl == null || KgoUrlCreator.getBaseUrl == null) {
                    throw sneakyThrow(new Exception("KgoUrlCreator.init() must be called before calling create()"));
                }
                MutableUrl chained = location != null
                        ? new MutableUrl(location, KgoUrlCreator.getAppUrl, KgoUrlCreator.getBaseUrl) : null;
                if (chained != null && chained.getMimeType() != null) {
                    if (ctx instanceof ModuleActivity) {
                        if (ModuleNavigator.dispatchUrl((ModuleActivity) ctx, chained)) {
                            /* navigation takes over
                             */
                            cancel(true);
                            return null;
                        }
                    }
                }
            }
            return null;
        }

        String[] fields = PageLoader.buildPageData(response);
        response.close();
        return fields;
    }

    @Override
    public void onPostExecute(String[] pageData) {
        super.onPostExecute(pageData);

        WebViewFragment fragment;
        d.b.c.j_2 wrapper = null;
        if ((fragment = fragmentRef.get()) != null) {
            if (fragment.g() instanceof d.b.c.j_2) {
                fragment.pageLoaded = false;
                wrapper = (d.b.c.j_2) fragment.g();
            }
        }
        // The wrapper stays null if the fragment is gone or its host is not a d.b.c.j_2, so those
        // cases also return before the loader is hidden.
        if (wrapper == null || wrapper.isFinishing() || isCancelled()) {
            Log.w(TAG, "reload task has no context");
            return;
        }
        if (pageData == null) {
            AppError.showError(wrapper);

        } else {

            PageLoader.renderPage(fragment, pageData);
            SwipeRefreshLayout swipeRefreshLayout = fragment.swipeRefresh;
            if (swipeRefreshLayout != null) {
                if (swipeRefreshLayout.i) {
                    swipeRefreshLayout.setRefreshing(false);
                }
                if (fragment instanceof ReloadableFragment) {
                    // The headers are looked up by currentUrl, which LoginTask rewrites before
                    // fetching.
                    PageHeaders pageHeaders = PageHeaders.getCachedPage(currentUrl);
                    if (pageHeaders != null) {
                        ((ReloadableFragment) fragment).applyPageHeaders(pageHeaders);
                    }
                }
            }
            if (wrapper instanceof ModuleActivity) {
                ((ModuleActivity) wrapper).updateToolbarForFragment(fragment);
            }
        }
        // The loader is hidden after both the error and the render paths.
        if (wrapper instanceof ModuleActivity) {
            ((ModuleActivity) wrapper).hideBottomLoader();
        }
    }

    /* rethrows a checked exception without declaring it
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
