/*
 * JavaScript bridge that records what the page's intercept script reports about AJAX calls, link
 * clicks and form submissions. Every bridge method casts host to BaseWebViewClient. The bridge
 * methods change the host only through its fields and setLoginReturnUrl. The static
 * getInterceptHeader loads the script text from a raw resource once and shares the cached copy
 * across all instances.
 */
package app.web;

import android.text.TextUtils;
import android.util.Log;
import android.webkit.JavascriptInterface;

import edu.mbl.m.R;

import app.browser.WebViewFragment;
import app.fragment.PageLoader;
import app.util.VersionUtils;

import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;
import java.util.Objects;
import java.util.Scanner;

import welbemex.kurogo.activity.ModuleActivity;
import welbemex.kurogo.application.KurogoApplication;

/**
 * JavaScript interface that reports intercepted AJAX calls, link clicks and form submissions,
 * and loads the intercept script.
 */
public class InterceptScripts {
    public static final String TAG = "g";
    public static String interceptHeaderCache;

    /**
     * Must be a BaseWebViewClient. A host of any other type makes each bridge call fail with
     * ClassCastException, and a null host fails with NullPointerException.
     */
    public InterceptScripts.BridgeHost host;

    public interface BridgeHost {
    }

    public InterceptScripts(InterceptScripts.BridgeHost host) {
        this.host = host;
    }

    /**
     * Loads lazily: the first call reads R.raw.post_interceptor in full, and later calls return
     * the cached string. An empty resource caches "", which is non-null, so the resource is not
     * read again.
     */
    public static String getInterceptHeader() {
        if (interceptHeaderCache == null) {
            InputStream inputStream = KurogoApplication.instance.getResources().openRawResource(R.raw.post_interceptor);
            String charset = "";
            // read the whole stream
            Scanner scanner = new Scanner(inputStream).useDelimiter("\\A");
            String interceptHeader;
            if (scanner.hasNext()) {
                interceptHeader = scanner.next();
            } else {
                interceptHeader = "";
            }
            try {
                inputStream.close();
                if (!TextUtils.isEmpty(charset) && !charset.toLowerCase(Locale.ENGLISH).contains("utf")) {
                    interceptHeader = new String(interceptHeader.getBytes(), 0, interceptHeader.length(), charset);
                }
            } catch (IOException e) {
                Log.e(VersionUtils.TAG, "issue converting web stream");
            }
            interceptHeaderCache = interceptHeader;
        }

        return interceptHeaderCache;
    }

    @JavascriptInterface
    public void customAjax(String method) {
        BaseWebViewClient bridge = (BaseWebViewClient) host;
        Objects.requireNonNull(bridge);
        // Stores the reported method and flags the request as handled on the host.
        bridge.httpMethod = method;
        bridge.handled = true;
    }

    @JavascriptInterface
    public void customLinkClick(String url) {
        ((BaseWebViewClient) host).setLoginReturnUrl(url);
    }

    @JavascriptInterface
    public void customSubmit(final String jsonValues, final String bodyString, final String method, final String timestamp) {
        BaseWebViewClient bridge = (BaseWebViewClient) host;
        Objects.requireNonNull(bridge);
        bridge.httpMethod = method;
        // The comparison ignores case, so "get" and "post" match as well. Other methods such as
        // PUT only set httpMethod. GET marks a login as pending. POST stores the raw body as
        // formData and the JSON values as pendingBody, but only while an active activity shows a
        // fragment that has a WebView.
        if (method.equalsIgnoreCase("GET")) {
            bridge.loginPending = true;
        } else if (bridge.httpMethod.equalsIgnoreCase("POST")) {
            ModuleActivity activity = PageLoader.getActiveActivity(bridge.activityRef);
            if (activity == null) {
                return;
            }
            WebViewFragment webFragment = activity.getCurrentFragment();
            if (webFragment == null || webFragment.webView == null) {
                return;
            }

            bridge.formData = bodyString;
            bridge.pendingBody = jsonValues;
        }
    }
}
