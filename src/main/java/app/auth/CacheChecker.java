/*
 * Holds one lazily built OkHttp client and its disk cache in static fields, and rebuilds them
 * together whenever the cache is missing or closed. Every request starts in newRequestBuilder as a
 * FORCE_CACHE GET with the site and user-agent headers; the fresh variants replace that cache
 * control with FORCE_NETWORK. All synchronous calls go through execute, which turns bad urls and
 * I/O failures into null. isCached uses a second client that shares the cache but has no
 * application interceptor, so a miss stays a 504.
 */
package app.auth;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import app.config.AppPrefs;
import app.cookies.CookieManagerCookieJarAdapter;
import app.location.theme.SiteManager;
import welbemex.kurogo.application.KurogoApplication;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okhttp3.Authenticator;
import okhttp3.Cache;
import okhttp3.CacheControl;
import okhttp3.Callback;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * The app's one HTTP client for pages and API calls, with the shared disk cache. KurogoInterceptor
 * is its application interceptor (referrer, cache-then-refresh, redirects, login redirects), so
 * OkHttp itself follows no redirects, and AuthHandler answers 401 challenges.
 *
 * Requests are built cache-first: a cached copy is returned at once (and refreshed in the
 * background by the interceptor); a 504 from the cache means "not cached" and the interceptor
 * retries on the network.
 */
public class CacheChecker {
    public static final String TAG = "CacheChecker";

    /** 16 MiB, the same disk cache HttpClientFactory's image client uses. */
    public static final long CACHE_SIZE = 16777216L;

    /**
     * Read without the lock, with volatile making a newly built instance visible to other threads;
     * this class writes them only under getHttpClient's lock.
     */
    public static volatile Cache cache;
    public static volatile OkHttpClient client;

    /** Same client without the interceptor and authenticator, used only to look into the cache. */
    private static volatile OkHttpClient cacheOnlyClient;

    private CacheChecker() {
    }

    /**
     * Builds the client on first use. The cache is shared with HttpClientFactory and re-created
     * when missing or closed.
     */
    public static synchronized OkHttpClient getHttpClient() {
        // A closed cache rebuilds the whole client, since the old client still points at the
        // closed cache; both clients are rebuilt here so they share one Cache.
        if (client == null || cache == null || cache.isClosed()) {
            OkHttpClient.Builder builder = new OkHttpClient.Builder();
            builder.cache(getCache());
            builder.cookieJar(CookieManagerCookieJarAdapter.INSTANCE);
            // an application interceptor: it may call proceed several times (cache, network,
            // redirects)
            builder.addInterceptor(new KurogoInterceptor());
            builder.authenticator(new AuthHandler());
            // KurogoInterceptor follows redirects itself and must see the 3xx responses
            builder.followRedirects(false);
            builder.followSslRedirects(false);
            builder.connectTimeout(45, TimeUnit.SECONDS);
            builder.readTimeout(15, TimeUnit.SECONDS);
            builder.writeTimeout(30, TimeUnit.SECONDS);
            builder.retryOnConnectionFailure(true);
            client = builder.build();

            // newBuilder copies the cache, cookie jar, timeouts and connection pool. Clearing the
            // interceptors drops the application interceptor, so a FORCE_CACHE miss reaches the
            // caller as OkHttp's 504 instead of being retried on the network.
            OkHttpClient.Builder cacheOnly = client.newBuilder();
            cacheOnly.interceptors().clear();
            cacheOnly.authenticator(Authenticator.NONE);
            cacheOnlyClient = cacheOnly.build();
        }
        return client;
    }

    private static Cache getCache() {
        if (cache == null || cache.isClosed()) {
            // The external cache dir is null when shared storage isn't available, so the internal
            // cache dir is the fallback.
            File dir = KurogoApplication.instance.getExternalCacheDir();
            if (dir == null) {
                dir = KurogoApplication.instance.getCacheDir();
            }
            cache = new Cache(dir, CACHE_SIZE);
        }
        return cache;
    }

    /**
     * A cache-first GET for the url with the X-Kurogo headers, or null when the url can't be
     * parsed.
     */
    public static Request.Builder newRequestBuilder(String url) {
        HttpUrl httpUrl = url == null ? null : HttpUrl.parse(url);
        if (httpUrl == null) {
            Log.e(TAG, "cannot request url " + url);
            return null;
        }
        // FORCE_CACHE is the default; a later cacheControl call replaces the Cache-Control header,
        // which is how the fresh variants switch to the network.
        Request.Builder builder = new Request.Builder().url(httpUrl).cacheControl(CacheControl.FORCE_CACHE);
        // A null SiteManager value leaves its header out rather than sending an empty one.
        if (SiteManager.baseUrl != null) {
            builder.header("X-Kurogo-BaseURL", SiteManager.baseUrl);
        }
        if (SiteManager.pendingSiteKey != null) {
            builder.header("X-Kurogo-Device", SiteManager.pendingSiteKey);
        }
        builder.header("User-Agent", AppPrefs.getUserAgent());
        builder.header("X-Kurogo-Navigation-Version", "3");
        return builder;
    }

    /** The request for the url carrying one more header; null when the url can't be parsed. */
    public static Request withHeader(String url, String name, String value) {
        Request.Builder builder = newRequestBuilder(url);
        // header() replaces a same-named header, so withHeader(url, "User-Agent", v) overrides the
        // app's user agent instead of adding a second one.
        return builder == null ? null : builder.header(name, value).build();
    }

    /** Synchronous cache-first GET; null when the url is bad or the call fails. */
    public static Response check(Context context, String url) {
        Request.Builder builder = newRequestBuilder(url);
        return builder == null ? null : execute(builder.build());
    }

    /** Synchronous cache-first GET (as check). */
    public static Response fetch(Context context, String url) {
        return check(context, url);
    }

    /** Synchronous GET that skips the cache. */
    public static Response fetchFresh(Context context, String url) {
        Request.Builder builder = newRequestBuilder(url);
        return builder == null ? null : execute(builder.cacheControl(CacheControl.FORCE_NETWORK).build());
    }

    /** Synchronous network GET (as fetchFresh). */
    public static Response fetchResponse(Context context, String url) {
        return fetchFresh(context, url);
    }

    /** Synchronous cache-first GET of a request from withHeader. */
    public static Response fetchWithReferer(Context context, Request request) {
        return request == null ? null : execute(request);
    }

    /** Synchronous network GET of a request from withHeader. */
    public static Response fetchFreshWithReferer(Context context, Request request) {
        return request == null ? null
                : execute(request.newBuilder().cacheControl(CacheControl.FORCE_NETWORK).build());
    }

    /**
     * The caller owns the returned Response and must close it. Null means either a bad url
     * upstream or an IOException such as a timeout, which is logged here.
     */
    private static Response execute(Request request) {
        try {
            return getHttpClient().newCall(request).execute();
        } catch (IOException e) {
            Log.e(TAG, "request failed " + request.url() + ": " + e.getMessage());
            return null;
        }
    }

    /** Asynchronous cache-first GET; nothing is sent for a bad url. */
    public static void enqueue(String url, Callback callback) {
        Request.Builder builder = newRequestBuilder(url);
        if (builder != null) {
            // OkHttp calls the callback on its dispatcher thread, not the main thread; for a bad
            // url it is never called.
            getHttpClient().newCall(builder.build()).enqueue(callback);
        }
    }

    /** Asynchronous cache-first GET (as enqueue). */
    public static void fetch(String url, Callback callback) {
        enqueue(url, callback);
    }

    /** Whether the disk cache holds a usable response for the url. Never goes to the network. */
    public static boolean isCached(String url) {
        Request.Builder builder = newRequestBuilder(url);
        if (builder == null) {
            return false;
        }
        // Called for its side effect: cacheOnlyClient is null until the first client is built.
        getHttpClient();
        try (Response response = cacheOnlyClient.newCall(builder.build()).execute()) {
            // A FORCE_CACHE miss is OkHttp's synthetic 504 with no cache response, and a stored
            // 504 also counts as not cached. The try-with-resources closes the response either
            // way.
            return response.code() != 504 && response.cacheResponse() != null;
        } catch (IOException e) {
            return false;
        }
    }

    /** Clears the WebView and HTTP caches on the main thread (deploy hash changed). */
    public static void clearCaches(Context context) {
        // The task runs later on the main looper, so the caches may still hold entries when this
        // returns.
        new Handler(Looper.getMainLooper()).post(new CacheClearTask(context));
    }
}
