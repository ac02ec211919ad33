package app.auth;

import android.content.Context;
import android.webkit.WebView;

public final class CacheClearTask implements Runnable {

    public final Context context;

    @Override
    public final void run() {
        Context context = this.context;

        // Clears the WebView cache, then the shared HTTP client's cache when one is set; any
        // failure is swallowed.
        try {
            WebView webView = new WebView(context);
            webView.clearCache(true);
            i.d_2 httpCache = CacheChecker.getHttpClient().r;

            if (httpCache != null) {
                i.d_2 cacheImpl = httpCache;
                cacheImpl.a();
            }

        } catch (Exception ex) {
            ex.toString();
        }
    }

    public CacheClearTask(Context context) {
        this.context = context;
    }
}
