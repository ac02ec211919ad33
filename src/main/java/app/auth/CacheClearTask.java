/*
 * Clears the WebView cache, including its disk files, then evicts every entry from the OkHttp
 * client's response cache when one is configured; any exception is caught and the task ends
 * without rethrowing.
 */
package app.auth;

import android.content.Context;
import android.webkit.WebView;

public final class CacheClearTask implements Runnable {

    public final Context context;

    @Override
    public final void run() {
        try {
            WebView webView = new WebView(context);
            webView.clearCache(true);
            okhttp3.Cache httpCache = CacheChecker.getHttpClient().cache();

            if (httpCache != null) {
                httpCache.evictAll();
            }

        } catch (Exception ex) {
            ex.toString();
        }
    }

    public CacheClearTask(Context context) {
        this.context = context;
    }
}
