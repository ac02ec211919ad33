/*
 * Builds the Picasso image loader on top of one OkHttp client that shares CacheChecker's disk
 * cache and the cookie-manager cookie jar. createClient stores that client in a static field, and
 * HeaderInterceptor.load reads the field on every image request, so createClient must run before
 * any image loads. Each image request is sent with the site base URL, the pending device key, the
 * user agent, a navigation version and an Accept header.
 */
package app.auth;

import app.config.AppPrefs;
import app.cookies.CookieManagerCookieJarAdapter;
import app.location.theme.SiteManager;
import com.squareup.picasso.Downloader;
import com.squareup.picasso.Picasso;
import welbemex.kurogo.application.KurogoApplication;
import okhttp3.Cache;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

public class HttpClientFactory {
    /**
     * Replaced on every createClient call; the downloader reads it at load time, so it always uses
     * the most recent client.
     */
    public static OkHttpClient client;

    public HttpClientFactory() {
    }

    public Picasso createClient() {
        Picasso.Builder picassoBuilder = new Picasso.Builder(KurogoApplication.instance);

        OkHttpClient.Builder httpClientBuilder = new OkHttpClient.Builder();
        // reuse the shared disk cache unless it is missing or already closed
        if (CacheChecker.cache == null || CacheChecker.cache.isClosed()) {
            // A new cache in the external cache directory, capped at CacheChecker.CACHE_SIZE
            // bytes, is also stored back for other users of CacheChecker.
            CacheChecker.cache = new Cache(KurogoApplication.instance.getExternalCacheDir(), CacheChecker.CACHE_SIZE);
        }
        httpClientBuilder.cache(CacheChecker.cache);
        httpClientBuilder.cookieJar(CookieManagerCookieJarAdapter.INSTANCE);
        // Connect allows 45 seconds, read 15 and write 30; failed connections are retried.
        httpClientBuilder.connectTimeout(45, TimeUnit.SECONDS);
        httpClientBuilder.readTimeout(15, TimeUnit.SECONDS);
        httpClientBuilder.writeTimeout(30, TimeUnit.SECONDS);
        httpClientBuilder.retryOnConnectionFailure(true);

        client = httpClientBuilder.build();

        picassoBuilder.downloader(new HeaderInterceptor());
        return picassoBuilder.build();
    }

    public class HeaderInterceptor implements Downloader {

        @Override
        public Response load(Request request) throws IOException {
            Request.Builder builder = request.newBuilder();

            // header() replaces any earlier value of the same name, so each header ends up with
            // one value. The base URL and device key are only sent when they are non-null.
            if (SiteManager.baseUrl != null) {
                builder.header("X-Kurogo-BaseURL", SiteManager.baseUrl);
            }
            if (SiteManager.pendingSiteKey != null) {
                builder.header("X-Kurogo-Device", SiteManager.pendingSiteKey);
            }

            if (SiteManager.baseUrl != null) {
                builder.header("X-Kurogo-BaseURL", SiteManager.baseUrl);

                if (SiteManager.pendingSiteKey != null) {
                    builder.header("X-Kurogo-Device", SiteManager.pendingSiteKey);
                }
            }

            builder.header("User-Agent", AppPrefs.getUserAgent());
            builder.header("X-Kurogo-Navigation-Version", "3");
            builder.header("Accept",
                    "text/html,application/xhtml+xml,application/xml;q=0.9,*/*;q=0.8");

            // Runs synchronously on the calling thread and returns the response to Picasso.
            return client.newCall(builder.build()).execute();
        }

        @Override
        public void shutdown() {
            // the shared client is kept alive
        }
    }
}
