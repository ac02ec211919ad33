/*
 * Opens a browser page for a URL and stores HTTP auth credentials for a host and realm. run()
 * builds a BrowserFragment for pageData[0], turns the same URL into a MutableUrl using
 * KgoUrlCreator's app and base URLs, and hands both to PageLoader.showFragment in the currently
 * resumed page. It then hides the bottom loader of the activity passed in, which need not be that
 * resumed page. Last, it saves AuthHandler.defaultCredentials for host and realm. Any exception,
 * checked or not, leaves run() unchanged through rethrow.
 */
package app.fragment;

import android.os.Build;
import android.webkit.WebView;
import android.webkit.WebViewDatabase;

import app.browser.BrowserFragment;
import app.auth.AuthHandler;
import app.links.KgoUrlCreator;
import app.links.MutableUrl;

import com.burgstaller.okhttp.digest.Credentials;

import welbemex.kurogo.activity.ModuleActivity;
import welbemex.kurogo.application.KurogoApplication;

/**
 * Shows a BrowserFragment for pageData[0] in the resumed page and records HTTP auth data for
 * it. pageData needs at least one element.
 */
public class HttpAuthTask implements Runnable {
    public final String[] pageData;
    public final ModuleActivity activity;
    public final String host;
    public final String realm;

    public HttpAuthTask(String[] pageData, ModuleActivity activity, String host, String realm) {
        this.pageData = pageData;
        this.activity = activity;
        this.host = host;
        this.realm = realm;
    }

    @Override
    public void run() {
        try {
            BrowserFragment simpleFragment = BrowserFragment.newInstance(pageData[0]);
            // The resumed page must be a ModuleActivity; any other type causes a
            // ClassCastException, which is rethrown below.
            ModuleActivity resumedActivity = (ModuleActivity) KurogoApplication.instance.resumedPage;
            String url = pageData[0];
            // This check runs before anything is shown, so an uninitialised KgoUrlCreator shows no
            // page at all.
            if (KgoUrlCreator.getAppUrl == null || KgoUrlCreator.getBaseUrl == null) {
                throw new Exception("KgoUrlCreator.init() must be called before calling create()");
            }
            MutableUrl link = null;
            // A null pageData[0] passes a null link to showFragment.
            if (url != null) {
                link = new MutableUrl(url, KgoUrlCreator.getAppUrl, KgoUrlCreator.getBaseUrl);
            }
            PageLoader.showFragment(resumedActivity, link, simpleFragment, pageData);
            activity.hideBottomLoader();
            // WebViewDatabase.setHttpAuthUsernamePassword exists only from API 26 (O). Older
            // versions store the credentials on the fragment's WebView instead.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                WebViewDatabase database = WebViewDatabase.getInstance(simpleFragment.getContext());
                Credentials defaultCredentials = AuthHandler.defaultCredentials;
                database.setHttpAuthUsernamePassword(host, realm, defaultCredentials.getUserName(), defaultCredentials.getPassword());
            } else {
                WebView webView = simpleFragment.webView;
                // If the fragment has not created its WebView yet, no credentials are stored on
                // these older versions.
                if (webView != null) {
                    Credentials defaultCredentials = AuthHandler.defaultCredentials;
                    webView.setHttpAuthUsernamePassword(host, realm, defaultCredentials.getUserName(), defaultCredentials.getPassword());
                }
            }
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    // throws any throwable without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The unchecked cast to T lets checked exceptions pass out of run(). The return type lets
        // callers write "throw rethrow(...)".
        throw (T) thrown;
    }
}
