/*
 * Routes each link the WebView would load to ExternalAppLauncher.openUri; returning true stops the
 * WebView's own navigation.
 */
package app.util;

import android.webkit.WebView;
import android.webkit.WebViewClient;

public class ExternalLinkWebViewClient extends WebViewClient {

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        ExternalAppLauncher.openUri(view.getContext(), url);
        return true;
    }
}
