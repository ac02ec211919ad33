/*
 * Loads a page off the UI thread for a WebViewFragment and renders it afterwards. When
 * ModuleNavigator.suppressLoader was set at construction, the fetch is fresh; otherwise it is
 * cached and is skipped while the ModuleActivity is already loading, unless forceReload is set. In
 * both modes a target url that differs from currentUrl adds a Referer header. A failed response
 * gives null page data, except that a redirect which ModuleNavigator takes over cancels the task.
 * The fragment's pageLoaded flag is set on construction and cleared when the task ends, and the
 * fragment is held weakly so the task does not keep a destroyed fragment.
 */
package app.browser;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentActivity;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.auth.CacheChecker;
import app.error.AppError;
import app.fragment.ModuleNavigator;
import app.fragment.PageLoader;
import app.links.KgoUrlCreator;
import app.links.MutableUrl;
import app.page.headers.PageHeaders;

import java.lang.ref.WeakReference;

import okhttp3.Response;

import welbemex.kurogo.activity.ModuleActivity;

public class ReloadTask extends AsyncTask<Object, Void, String[]> {
    public static final String TAG = ReloadTask.class.getSimpleName();

    public final WeakReference<WebViewFragment> fragmentRef;
    /**
     * The target URL; when it is non-null and differs from currentUrl, it becomes the source of
     * the Referer header.
     */
    public final String url;
    /**
     * The URL actually fetched. Subclasses may replace it, as LoginTask does, and onPostExecute
     * uses it to find cached page headers.
     */
    public String currentUrl;
    /**
     * Copied from ModuleNavigator.suppressLoader at construction. When true, the fresh fetch is
     * used and the global flag is reset afterwards.
     */
    public boolean skipCache;
    /**
     * The constructor leaves this false; when true, a cached fetch runs even while the activity
     * reports it is loading.
     */
    public boolean forceReload;

    public ReloadTask(WebViewFragment fragment, String target, String pageUrl) {
        fragmentRef = new WeakReference<>(fragment);
        url = target;
        currentUrl = pageUrl;
        // Set when the task is built and cleared in onPostExecute only if the fragment's host is
        // still an AppCompatActivity,
        // or in onCancelled when the task cancels itself.
        fragment.pageLoaded = true;
        skipCache = ModuleNavigator.suppressLoader;
    }

    @Override
    public String[] doInBackground(Object... params) {
        final WebViewFragment fragment = fragmentRef.get();
        // With no fragment or host, the task cancels itself, and onCancelled then clears
        // pageLoaded.
        if (fragment == null || fragment.getActivity() == null) {
            cancel(true);
            return null;
        }

        final FragmentActivity ctx = fragment.getActivity();
        final Response response;
        Context reqContext = fragment.getContext();
        if (skipCache) {
            // currentUrl must be non-null here. When url differs, chained.getUrl() is sent as
            // Referer when present, otherwise url itself.
            if (url != null && !currentUrl.equals(url)) {
                if (KgoUrlCreator.getAppUrl == null || KgoUrlCreator.getBaseUrl == null) {
                    throw sneakyThrow(new Exception("KgoUrlCreator.init() must be called before calling create()"));
                }
                MutableUrl chained = url != null
                        ? new MutableUrl(url, KgoUrlCreator.getAppUrl, KgoUrlCreator.getBaseUrl) : null;
                if (chained != null) {
                    String referer = chained.getUrl();
                    if (referer != null) {
                        // Example: with url "a" and currentUrl "b", page "b" is fetched with a
                        // Referer of a's resolved form from MutableUrl, or "a" itself if that form
                        // is null.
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
            // Reset after every fresh fetch, so the next task goes back to the cached path.
            ModuleNavigator.suppressLoader = false;
        } else {
            if (ctx instanceof ModuleActivity && ((ModuleActivity) ctx).isLoadingNow() && !forceReload) {
                /* avoid overlapping requests
                 */
                cancel(true);
                return null;
            }
            // The same Referer choice as the fresh path, but through the cached fetch calls.
            if (url != null && !currentUrl.equals(url)) {
                if (KgoUrlCreator.getAppUrl == null || KgoUrlCreator.getBaseUrl == null) {
                    throw sneakyThrow(new Exception("KgoUrlCreator.init() must be called before calling create()"));
                }
                MutableUrl chained = url != null
                        ? new MutableUrl(url, KgoUrlCreator.getAppUrl, KgoUrlCreator.getBaseUrl) : null;
                if (chained != null) {
                    String referer = chained.getUrl();
                    if (referer != null) {
                        response = CacheChecker.fetchWithReferer(reqContext,
                                CacheChecker.withHeader(currentUrl, "Referer", referer));
                    } else {
                        response = CacheChecker.fetchWithReferer(reqContext,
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

        // A null response and any status outside 2xx, redirects included, give null page data, so
        // onPostExecute shows the error screen unless the task was cancelled.
        if (response == null || !response.isSuccessful()) {
            Log.w(TAG, "unsuccessful reload task " + (response == null ? "null response" : response.code()));
            if (response != null) {
                response.close();
            }
            /* if redirection is set, trigger the new location without reloading
             */
            if (response != null && response.isRedirect()) {
                String location = response.header("Location");

                if (KgoUrlCreator.getAppUrl == null || KgoUrlCreator.getBaseUrl == null) {
                    throw sneakyThrow(new Exception("KgoUrlCreator.init() must be called before calling create()"));
                }
                MutableUrl chained = location != null
                        ? new MutableUrl(location, KgoUrlCreator.getAppUrl, KgoUrlCreator.getBaseUrl) : null;
                // A Location that MutableUrl cannot resolve, or a host that is not a
                // ModuleActivity, falls through to the null return below.
                if (chained != null && chained.getUrl() != null) {
                    if (ctx instanceof ModuleActivity) {
                        // When the special-URL handler takes the redirect, cancelling keeps the
                        // error screen from appearing and lets onCancelled clear pageLoaded.
                        if (ModuleNavigator.handleSpecialUrl((ModuleActivity) ctx, chained)) {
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

        // The page fields are built before the response is closed.
        String[] fields = PageLoader.buildPageData(response);
        response.close();
        return fields;
    }

    @Override
    public void onPostExecute(String[] pageData) {
        super.onPostExecute(pageData);

        WebViewFragment fragment;
        AppCompatActivity activity = null;
        if ((fragment = fragmentRef.get()) != null) {
            if (fragment.getActivity() instanceof AppCompatActivity) {
                fragment.pageLoaded = false;
                activity = (AppCompatActivity) fragment.getActivity();
            }
        }
        // The activity stays null if the fragment is gone or its host is not an AppCompatActivity, so those
        // cases also return before the loader is hidden.
        if (activity == null || activity.isFinishing() || isCancelled()) {
            Log.w(TAG, "reload task has no context");
            return;
        }
        // Null data means the fetch failed or was dropped, and the error screen is shown.
        if (pageData == null) {
            AppError.showError(activity);

        } else {

            PageLoader.renderPage(fragment, pageData);
            // A pull-to-refresh spinner is stopped and, for reloadable fragments, the cached
            // headers for currentUrl are applied; with no SwipeRefreshLayout the headers are not
            // applied.
            SwipeRefreshLayout swipeRefreshLayout = fragment.swipeRefresh;
            if (swipeRefreshLayout != null) {
                if (swipeRefreshLayout.isRefreshing()) {
                    swipeRefreshLayout.setRefreshing(false);
                }
                if (fragment instanceof ReloadableFragment) {
                    PageHeaders pageHeaders = PageHeaders.getCachedPage(currentUrl);
                    if (pageHeaders != null) {
                        ((ReloadableFragment) fragment).applyPageOptions(pageHeaders);
                    }
                }
            }
            if (activity instanceof ModuleActivity) {
                ((ModuleActivity) activity).updateToolbarForFragment(fragment);
            }
        }
        // The loader is hidden after both the error path and the render path, but not after the
        // early return above.
        if (activity instanceof ModuleActivity) {
            ((ModuleActivity) activity).hideBottomLoader();
        }
    }

    @Override
    public void onCancelled(String[] pageData) {
        // A task that cancels itself never reaches onPostExecute; clear the flag so the next load
        // is not blocked.
        WebViewFragment fragment = fragmentRef.get();
        if (fragment != null) {
            fragment.pageLoaded = false;
        }
    }

    /* rethrows a checked exception without declaring it
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // T is inferred as RuntimeException at the call sites, so the checked Exception escapes
        // undeclared.
        throw (T) thrown;
    }
}
