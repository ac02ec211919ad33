/*
 * Maps deep links to registered module handlers. Handlers sit in a static map keyed by the first
 * path segment of a link URL. A handler is returned only when the link's version compares at or
 * above its minVersion. routeFromRequest() picks the URL to parse from the link type, and
 * handleRequest() resolves it and stores the link's query parameters on the returned handler.
 * Handler objects are shared, so each routed request overwrites the extras left by the one before.
 */
package app.config;

import android.os.Bundle;
import android.text.TextUtils;

import app.links.MutableLink;
import app.module.ComponentEntry;
import app.module.ModuleMenuItem;
import app.module.ServiceEntry;
import app.module.UrlPathReader;
import app.util.VersionUtils;

import kotlin.jvm.internal.Intrinsics;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

public class DeepLinkRouter {
    public static final String TAG = "j";
    public static HashSet<ServiceEntry> activeRoutes = new HashSet<>();
    /**
     * Keyed by path segment: a link whose path starts with "news" is looked up as
     * handlers.get("news").
     */
    public static HashMap<String, ModuleMenuItem> handlers = new HashMap<>();
    public static HashMap<String, ServiceEntry> pendingRoutes = new HashMap<>();

    /**
     * Lookup without parsing, with segment and version supplied by the caller; a missing handler
     * or a negative version comparison gives null.
     */
    public static ComponentEntry findHandler(String block, String minVersion) {
        ComponentEntry handler = handlers.get(block);
        return (handler == null || VersionUtils.compareVersions(minVersion, handler.minVersion) < 0) ? null : handler;
    }

    /**
     * Returns null when no handler matches the segment or the version check fails.
     */
    public static ComponentEntry handleRequest(UrlPathReader pathReader) {
        String block = pathReader.getFirstPathSegment();
        ModuleMenuItem handler = handlers.get(block);
        if (handler != null) {
            Intrinsics.checkNotNull(pathReader.parser);
            // Links without a "_kgourl_version" parameter are treated as version "1".
            String minVersion = pathReader.parser.hasParam("_kgourl_version") ? pathReader.parser.getParam("_kgourl_version") : "1";
            // Same comparison as findHandler(), so a negative result rejects the link.
            if (VersionUtils.compareVersions(minVersion, handler.minVersion) >= 0) {
                Bundle bundle = new Bundle();
                // The link's query parameters are handed to the handler as extras
                if (!TextUtils.isEmpty(pathReader.parser == null ? null : pathReader.parser.getUrl())) {
                    Map<String, List<String>> parameters = pathReader.parser == null ? null : pathReader.parser.getParams();
                    if (parameters == null) {
                        parameters = Collections.emptyMap();
                    }
                    // Each key gets, as a string extra, the single value getParam() returns for
                    // it.
                    if (!parameters.isEmpty()) {
                        parameters = pathReader.parser == null ? null : pathReader.parser.getParams();
                        if (parameters == null) {
                            parameters = Collections.emptyMap();
                        }
                        for (String key : parameters.keySet()) {
                            Intrinsics.checkNotNullExpressionValue(key, "key");
                            bundle.putString(key, pathReader.parser == null ? null : pathReader.parser.getParam(key));
                        }
                        handler.extras = bundle;
                        return handler;
                    }
                }
                // Clearing here keeps extras from an earlier request off a link that has no URL or
                // no parameters.
                handler.extras = null;
                return handler;
            }
        }
        pathReader.getFirstPathSegment();
        return null;
    }

    /**
     * Only "web", "external" and "native_plugin" links are routed; web links only when
     * isNativePlugin() is true. Everything else returns null.
     */
    public static ComponentEntry routeFromRequest(MutableLink request) {
        if (!"web".equals(request.getType()) && !"external".equals(request.getType())) {
            if ("native_plugin".equals(request.getType())) {
                return handleRequest(new UrlPathReader(request.getUri().toString()));
            }
        } else {
            String url;
            // For web and external links, only the embedded native plugin URL is routed; without
            // one, the link is not handled here.
            if (request.isNativePlugin()) {
                url = request.getNativePlugin();
            } else {
                url = null;
            }
            if (url != null) {
                // The URL comes already decoded from the link's query, so it is read as it is.
                return handleRequest(new UrlPathReader(url));
            }
        }
        return null;
    }
}
