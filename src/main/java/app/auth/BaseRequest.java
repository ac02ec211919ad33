/*
 * Builds a JSON endpoint URL from the site base URL, a module and a command, sends it through
 * CacheChecker's OkHttp client, and passes successful bodies to a ResponseParser, which calls back
 * into the subclass's handle. A static list of pending URLs, shared by every request, stops the
 * same URL from being in flight twice. A URL is added to that list on enqueue and removed at the
 * start of both onResponse and onFailure. Subclasses set their query parameters in the
 * constructor, before enqueue, because the pending key is the full URL.
 */
package app.auth;

import android.content.Context;
import android.util.Log;

import app.error.AppError;
import app.links.KgoUrlCreator;
import app.links.MutableLink;
import app.location.theme.SiteManager;
import welbemex.kurogo.application.KurogoApplication;
import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public abstract class BaseRequest implements Callback, ResponseParser.ResponseHandler {
    public static final String logTag = "r";

    /**
     * Holds full URLs with their query strings, so two requests count as duplicates only when
     * module, command and all parameters match.
     */
    public static volatile ArrayList<String> pendingUrls = new ArrayList<>();

    /**
     * Created on the first response if no parser was set, then reused by later responses of this
     * request.
     */
    public volatile ResponseParser parser;
    public volatile WeakReference<Context> contextRef;

    public MutableLink urlBuilder;

    public BaseRequest(String module, String command) {
        // For example, module "kurogo" and command "menus" give the base URL followed by
        // "/kurogo/menus.json".
        urlBuilder = KgoUrlCreator.INSTANCE.create(
                SiteManager.baseUrl + "/" + module + "/" + command + ".json");
    }

    @Override
    public void onResponse(Call call, Response response) throws IOException {
        // Removed before any early return, so the same URL can be enqueued again even when this
        // reply is dropped below.
        pendingUrls.remove(getUrl());

        if (KurogoInterceptor.isEmptyOrTimeout(response)) {
            return;
        }

        if (parser == null) {
            parser = new ResponseParser();
        }

        final ResponseBody body = response.body();
        // A failed status or a missing body is only logged, and handle is not called.
        if (response.isSuccessful() && body != null) {
            String jsonResponse = body.string();

            // Site hashes and the unread count are applied by the parser, and only when parsing
            // succeeds, a base URL is set, and the response came from the network, not only the
            // cache. A hash missing from the reply keeps its value.
            parser.parseWithOptions(jsonResponse, this, SiteManager.baseUrl != null
                    && response.networkResponse() != null); // if request was called live
        } else {
            Log.e(logTag, "error parsing request " + call.request().url());
        }

        response.close();
    }

    @Override
    public void onFailure(Call call, IOException e) {
        pendingUrls.remove(getUrl());

        Log.e(logTag, "error calling the server: " + call.request().url());

        // When the app is in the background, no connectivity error is shown.
        if (!KurogoApplication.isInForeground()) {
            Log.w(logTag, "user left app, no way to return");
            return;
        }

        // The context is held weakly, so it may already be gone; the result of get is passed on
        // either way.
        if (contextRef != null) {
            AppError.handleConnectivity(contextRef.get());
        }
    }

    /**
     * Each value is passed to setParam under the same key, in list order.
     */
    public void addValues(String key, List<String> values) {
        for (String value : values) {
            urlBuilder.setParam(key, value);
        }
    }

    public String getUrl() {
        return urlBuilder.getUrl();
    }

    public void enqueue() {
        if (!pendingUrls.contains(getUrl())) {
            pendingUrls.add(getUrl());
            String url = getUrl();
            OkHttpClient client = CacheChecker.getHttpClient();
            Request.Builder requestBuilder = CacheChecker.newRequestBuilder(url);
            // A null builder means no call is made, so the URL is taken off the pending list;
            // otherwise it would block every later attempt.
            if (requestBuilder != null) {
                client.newCall(requestBuilder.build()).enqueue(this);
            } else {
                pendingUrls.remove(url);
            }
        } else {
            getUrl();
        }
    }
}
