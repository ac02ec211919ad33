/*
 * Bridge object for JavaScript; its constructor keeps neither argument, so instances carry no
 * state.
 */
package app.web;

import android.webkit.JavascriptInterface;

import welbemex.kurogo.webview.KgouiWebView;

public class JsValueSink {

    public JsValueSink(final KgouiWebView webView, final String scriptToExecute) {
    }

    // values reported from JavaScript are ignored
    @JavascriptInterface
    public void onValue(String resultingValue) {
    }
}
