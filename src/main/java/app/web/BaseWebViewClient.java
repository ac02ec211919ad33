/*
 * Handles WebView callbacks for a module activity's pages. The page-finish, auth and navigation
 * callbacks return early for a view that is not the current fragment's. A page start stops the
 * bridge task that was waiting on the previous page. A page finish hides the loading indicator,
 * records the URL on a reloadable fragment and, in a KgouiWebView, injects the intercept header
 * and then reads back the location. Auth challenges are answered first from cached credentials,
 * then from the WebView's stored password, and otherwise by loading the login return URL.
 * Navigation is cancelled when offline and the target is not cached, and requests whose scheme the
 * navigator handles get an empty HTML reply.
 */
package app.web;

import android.graphics.Bitmap;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.HttpAuthHandler;
import android.webkit.URLUtil;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.webkit.WebViewDatabase;
import android.widget.Toast;

import com.burgstaller.okhttp.digest.Credentials;

import edu.mbl.m.R;

import app.auth.AuthHandler;
import app.auth.CacheChecker;
import app.browser.ReloadableFragment;
import app.browser.WebViewFragment;
import app.fragment.ModuleNavigator;
import app.fragment.PageLoader;
import app.links.KgoUrlCreator;
import app.links.MutableUrl;
import app.ui.tasks.BottomLoaderHost;
import app.ui.tasks.NetworkAlertActivity;
import app.webbridge.BridgeHandler;

import java.io.ByteArrayInputStream;
import java.lang.ref.WeakReference;

import welbemex.kurogo.activity.ModuleActivity;
import welbemex.kurogo.application.KurogoApplication;
import welbemex.kurogo.webview.KgouiWebView;

/**
 * Instances are handed to JsUrlCallback after the header script runs; the per-load fields below
 * are shared with the subclasses, which read and reset them.
 */
public class BaseWebViewClient extends WebViewClient implements InterceptScripts.BridgeHost {
    public static final String TAG = BaseWebViewClient.class.getSimpleName();

    /**
     * Static monitor shared by every client instance; onPageStarted holds it while it takes and
     * clears pendingTask.
     */
    public static final Object lock = new Object();

    // the bridge task that is waiting for page to finish loading
    public static BridgeHandler pendingTask;

    /**
     * Stored in normalized form through createUrl. It is compared against navigation targets to
     * spot a login, loaded when an auth challenge finds no password, and cleared at the end of
     * each own page finish.
     */
    public String loginReturnUrl;
    /**
     * Read here and in PostRequestClient to treat the next navigation as a login;
     * PostRequestClient sets it back to false after one use.
     */
    public boolean loginPending;
    /**
     * Reset to "GET" on each own page finish; PostRequestClient checks it for "POST" to decide
     * whether to apply pendingBody.
     */
    public String httpMethod;
    /**
     * Must be non-null together with pendingBody for PostRequestClient to apply the POST body;
     * both are set back to null once used.
     */
    public String formData;
    public String pendingBody;
    /**
     * Per-load flag: while true, onPageFinished leaves the fragment's override URL unchanged; it
     * is reset to false after every own finish.
     */
    public boolean handled;
    /**
     * False from onPageStarted until onPageFinished, and set for foreign views as well.
     */
    public boolean pageLoaded = false;

    /**
     * Held weakly so the client does not keep the activity alive; every use resolves it through
     * PageLoader.getActiveActivity and checks for null.
     */
    public final WeakReference<ModuleActivity> activityRef;

    public BaseWebViewClient(ModuleActivity activity) {
        this.activityRef = new WeakReference<>(activity);
    }

    /**
     * Returns true only when the activity is alive, not finishing, the app is in the foreground,
     * and the view is not the current fragment's webView. A null or finishing activity, or a
     * backgrounded app, gives false, so the view is then treated as its own.
     */
    public final boolean isForeignView(WebView webView) {
        ModuleActivity activity = PageLoader.getActiveActivity(activityRef);
        boolean foreign = false;
        if (activity != null && !activity.isFinishing() && KurogoApplication.isInForeground()) {
            WebViewFragment fragment = activity.getCurrentFragment();
            if (fragment != null) {
                WebView fragmentView = fragment.webView;
                // the view belongs to the current fragment
                if (fragmentView != null && fragmentView.equals(webView)) {
                    return foreign;
                }
            }
            foreign = true;
        }
        return foreign;
    }

    /**
     * A non-empty URL is normalized and stored, but a result with a null getUrl leaves the
     * previous value in place; null or empty clears it. Throws if KgoUrlCreator was not
     * initialised.
     */
    public void setLoginReturnUrl(String returnUrl) {
        if (returnUrl != null && !returnUrl.isEmpty()) {
            MutableUrl mutableUrl = createUrl(returnUrl);
            if (mutableUrl != null && mutableUrl.getUrl() != null) {
                this.loginReturnUrl = mutableUrl.getUrl();
            }
        } else {
            this.loginReturnUrl = null;
        }
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        super.onPageStarted(view, url, favicon);

        // Reset before the bridge task is stopped, so anything checking it during onStop sees the
        // page as not loaded.
        pageLoaded = false;
        // Swapping the static to null under the lock means that, of concurrent page starts, only
        // one gets the task and calls onStop.
        synchronized (lock) {
            BridgeHandler task = pendingTask;
            pendingTask = null;
            if (task != null) {
                task.onStop();
            }
        }
    }

    @Override
    public void onPageFinished(WebView webView, String url) {
        // Set before the foreign check, so every view's load marks the page as done.
        pageLoaded = true;

        if (isForeignView(webView)) {
            return;
        }

        // Reverting here makes a POST state last for a single load.
        httpMethod = "GET";

        ModuleActivity activity = PageLoader.getActiveActivity(activityRef);
        if (activity != null) {
            activity.setLoadingIndicator(false);

            WebViewFragment fragment = activity.getCurrentFragment();
            if (fragment instanceof ReloadableFragment) {
                if (URLUtil.isNetworkUrl(url)) {
                    ReloadableFragment reloadableFragment = (ReloadableFragment) fragment;
                    // The base URL is written when none is set yet, or whenever no override
                    // exists; non-network URLs such as file or data URLs are skipped entirely.
                    if (reloadableFragment.url == null || reloadableFragment.overrideUrl == null) {
                        reloadableFragment.setUrl(url);
                    }

                    // A load flagged as handled keeps its previous override URL; otherwise the
                    // finished URL becomes the override.
                    if (!handled) {
                        reloadableFragment.setOverrideUrl(url);
                    }
                }
            }

            // if this is KGO webview
            if (webView instanceof KgouiWebView) {
                // The header script is injected first, then the resulting location is read back
                // through JsUrlCallback.
                webView.evaluateJavascript(InterceptScripts.getInterceptHeader(), null);
                webView.evaluateJavascript("window.location.href", new JsUrlCallback(this));
            }
        }
        // done with the processing, set the return url back to null
        setLoginReturnUrl(null);
        // Cleared after the login return URL so the next load starts with neither flag nor return
        // URL.
        handled = false;
    }

    @Override
    public void onReceivedHttpAuthRequest(WebView webView, HttpAuthHandler handler, String host,
                                          String realm) {
        if (isForeignView(webView)) {
            return;
        }

        webView.getUrl();

        // check if we have cached credentials
        Credentials credentials = AuthHandler.findCredentials(host, realm);
        // Cached credentials take priority over the WebView's own store.
        if (credentials != null) {
            handler.proceed(credentials.getUserName(), credentials.getPassword());
            return;
        }

        ModuleActivity activity = PageLoader.getActiveActivity(activityRef);
        // Without an activity there is no store to read and no way to show an error, so the
        // challenge is refused.
        if (activity == null) {
            Log.e(TAG, "no activity, cancel auth challenge!");
            handler.cancel();
            return;
        }
        // check if we have http auth password
        if (handler.useHttpAuthUsernamePassword()) {
            String[] namePassword;
            // From API 26 the stored password is read from WebViewDatabase; older levels use the
            // WebView's own method.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                namePassword = WebViewDatabase.getInstance(activity)
                        .getHttpAuthUsernamePassword(host, realm);
            } else {
                namePassword = webView.getHttpAuthUsernamePassword(host, realm);
            }
            // Only a pair of exactly username and password is used; any other result falls through
            // to the login return URL.
            if (namePassword != null && namePassword.length == 2) {
                handler.proceed(namePassword[0], namePassword[1]);
                return;

            }
        }

        // if there is a login return url then load it
        if (!TextUtils.isEmpty(loginReturnUrl)) {
            // Otherwise the challenge is cancelled after logging and a generic error toast.
            PageLoader.loadUrl(activity, loginReturnUrl);
        } else {
            Log.e(TAG, "error - can't handle challenge!");
            Toast.makeText(activity, R.string.generic_error_description, Toast.LENGTH_LONG).show();
            handler.cancel();
        }
    }

    @Override
    public void onReceivedError(WebView webView, WebResourceRequest request, WebResourceError error) {
        // Forwards the API 23 overload to the legacy signature so both paths share the loader
        // hiding and logging.
        onReceivedError(webView, error.getErrorCode(), error.getDescription().toString(), request.getUrl().toString());
    }

    @Override
    public void onReceivedError(WebView webView, int errorCode, String description, String failingUrl) {
        // The bottom loader is hidden for any view's error, with no foreign check.
        BottomLoaderHost host = PageLoader.getActiveActivity(activityRef);
        if (host != null) {
            host.hideBottomLoader();
        }

        String errorMsg = "Error loading page | " +
                "Error code: " + errorCode + " : " + description +
                " | URL: " + failingUrl;
        Log.e(TAG, errorMsg);
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        return shouldOverrideUrlLoading(view, request.getUrl().toString());
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        // The platform default returns false, so this normally continues; a subclass override of
        // the string overload does not pass through here.
        if (super.shouldOverrideUrlLoading(view, url)) {
            return true;
        }

        MutableUrl mutableUrl = createUrl(url);
        // Only a null URL gives null here.
        if (mutableUrl == null) {
            return false;
        }

        // don't override bridge calls, they are handled separately
        if ("kgobridge".equals(mutableUrl.getScheme())) {
            return false;
        }

        if (isForeignView(view)) {
            // if the view doesn't belongs to current viewing fragment
            return true;
        }

        ModuleActivity activity = PageLoader.getActiveActivity(activityRef);
        if (activity == null) {
            return false;
        }

        // Offline with an uncached target, the load is stopped and cancelled by returning true. An
        // error toast is shown unless the rebuilt URL turns out to be cached. A cached target
        // continues and is loaded by the WebView.
        if (!KurogoApplication.instance.isConnected()
                && !CacheChecker.isCached(mutableUrl.getUrl())) {
            String pageUrl = mutableUrl.getUrl();
            // without network, stop loading and signal an error unless the page is cached
            view.stopLoading();
            MutableUrl errorUrl = createUrl(pageUrl);
            if (errorUrl == null || !CacheChecker.isCached(errorUrl.getUrl())) {
                NetworkAlertActivity.showToastErrorFromCallback(
                        R.string.error_connection_not_established_detail
                );
            }
            return true;
        }

        WebViewFragment fragment = activity.getCurrentFragment();
        if (fragment instanceof ReloadableFragment) {
            ReloadableFragment webFragment = (ReloadableFragment) fragment;

            if (fragment.webView != null) {
                // The fragment's current URL is set to the link label, not to the full URL.
                webFragment.setCurrentUrl(mutableUrl.getLabel());
            }

            boolean loginAttempted = loginPending || (mutableUrl.getUrl() != null &&
                    mutableUrl.getUrl().equals(this.loginReturnUrl));

            if (loginAttempted) {
                webFragment.pageLoaded = false;
            }
        }

        // Posted to the UI thread; returning false lets the WebView load the URL itself.
        activity.runOnUiThread(() -> activity.showBottomLoader());

        return false;
    }

    @Override
    public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
        // normalizeScheme lowercases the scheme before matching. activity may be null here, and it
        // is passed to ModuleNavigator.handleScheme as it is.
        MutableUrl mutableUrl = createUrl(request.getUrl().normalizeScheme().toString());
        if (mutableUrl != null) {
            ModuleActivity activity = PageLoader.getActiveActivity(activityRef);
            if (ModuleNavigator.handleScheme(activity, mutableUrl)) {
                // respond with an empty HTML page
                byte[] zero = new byte[0];
                ByteArrayInputStream emptyStream = new ByteArrayInputStream(zero);
                return new WebResourceResponse("text/html", "utf-8", emptyStream);
            }
        }
        // The default returns null, so the WebView fetches the resource normally.
        return super.shouldInterceptRequest(view, request);
    }

    // builds a url with the creator's suppliers; fails when the creator was not initialised
    static MutableUrl createUrl(String url) {
        // Checked before the null test, so even a null URL throws if the creator is uninitialised.
        if (KgoUrlCreator.getAppUrl == null || KgoUrlCreator.getBaseUrl == null) {
            throw sneakyThrow(new Exception("KgoUrlCreator.init() must be called before calling create()"));
        }
        if (url == null) {
            return null;
        }
        return new MutableUrl(url, KgoUrlCreator.getAppUrl, KgoUrlCreator.getBaseUrl);
    }

    // throws a checked exception without declaring it
    @SuppressWarnings("unchecked")
    static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // Generics are erased, so the cast does nothing at runtime and the checked exception
        // propagates without a throws clause. The declared return type only lets callers write
        // "throw sneakyThrow(...)"; the method never returns.
        throw (T) thrown;
    }

}
