/*
 * Handles the result of evaluating JavaScript that yields a URL. The JSON-encoded string is
 * unquoted and checked, then built into a MutableUrl and set as the override URL of the current
 * reloadable fragment.
 */
package app.web;

import android.webkit.URLUtil;
import android.webkit.ValueCallback;

import app.browser.ReloadableFragment;
import app.browser.WebViewFragment;
import app.fragment.PageLoader;
import app.links.KgoUrlCreator;
import app.links.MutableUrl;

import java.util.Objects;

import welbemex.kurogo.activity.ModuleActivity;

/**
 * Receives a URL evaluated in JavaScript and passes it on to the current reloadable fragment.
 */
public final class JsUrlCallback implements ValueCallback {
    public final BaseWebViewClient bridge;

    @Override
    public final void onReceiveValue(Object rawValue) {
        WebViewFragment webFragment;
        BaseWebViewClient runnableBridge = bridge;
        String value = (String) rawValue;
        Objects.requireNonNull(runnableBridge);
        // evaluateJavascript reports a null or undefined result as the text null, and that result
        // ends the call here.
        if (value.equals("null")) {
            return;
        }
        // strip the surrounding quotes and unescape the JSON string
        String url = value.substring(1, value.length() - 1).replace("\\\\", "\\").replace("\\\"", "\"");
        ModuleActivity activity = PageLoader.getActiveActivity(runnableBridge.activityRef);
        if (activity == null) {
            return;
        }
        WebViewFragment currentFragment = activity.getCurrentFragment();
        if (currentFragment instanceof ReloadableFragment) {
            webFragment = currentFragment;
            // Only http and https URLs pass URLUtil.isNetworkUrl. Any other URL, or a current
            // fragment that is not a ReloadableFragment, leaves everything unchanged.
            if (!URLUtil.isNetworkUrl(url)) {
                return;
            }
        } else {
            return;
        }

        // Needs KgoUrlCreator's static app and base URLs to be set. Exceptions raised in this
        // block, including the init check, are caught here and do not propagate out of the
        // callback.
        try {
            if (KgoUrlCreator.getAppUrl == null || KgoUrlCreator.getBaseUrl == null) {
                throw new Exception("KgoUrlCreator.init() must be called before calling create()");
            }
            MutableUrl mutableUrl = null;
            if (url != null) {
                mutableUrl = new MutableUrl(url, KgoUrlCreator.getAppUrl, KgoUrlCreator.getBaseUrl);
            }
            if (mutableUrl == null) {
                return;
            }
            ((ReloadableFragment) webFragment).setOverrideUrl(mutableUrl.getUrl());
            // When the URL carries a label, the label also becomes the fragment's current URL.
            if (mutableUrl.getLabel() != null) {
                ((ReloadableFragment) webFragment).setCurrentUrl(mutableUrl.getLabel());
            }
            mutableUrl.getUrl();
        } catch (Exception e) {
            e.toString();
        }
    }

    public JsUrlCallback(BaseWebViewClient bridge) {
        this.bridge = bridge;
    }
}
