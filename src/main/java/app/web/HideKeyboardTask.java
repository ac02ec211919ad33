/*
 * Runnable that asks the InputMethodManager to hide the soft keyboard for whatever window the
 * WebView is attached to, passing no flags.
 */
package app.web;

import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;

public final class HideKeyboardTask implements Runnable {
    public final InputMethodManager inputManager;
    public final WebView webView;

    @Override
    public final void run() {
        inputManager.hideSoftInputFromWindow(webView.getWindowToken(), 0);
    }

    public HideKeyboardTask(InputMethodManager inputManager, WebView webView) {
        this.inputManager = inputManager;
        this.webView = webView;
    }
}
