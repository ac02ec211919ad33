package app.util;

import android.net.Uri;

import java.util.HashSet;
import java.util.Set;

/**
 * Utility functions for parsing URLs.
 */
public class UrlUtils {

    /**
     * Returns the host and port for a URI.
     * <p>
     * <p>Uri.getHost() omits the port, and Uri.getAuthority() includes
     * auth info (user, pass) and port.
     * <p>
     * <p>In keeping with URL format, this method does not include auth
     * info, only: {@code "host[:port]"}.
     *
     * @param uri A Uri object.
     * @return the host and port for a URI.
     */
    public static String getHostAndPort(Uri uri) {
        String host = uri.getHost();
        int port = uri.getPort();
        if (port == -1) {
            return host;
        }

        return host + ":" + port;
    }

    /**
     * Strip query portion of URL.
     * <p>
     * Returns a substring of the originating URL, up to the
     * starting index of the query portion (exclusive).
     * <p>
     * For example, this:
     * {@code
     * app.util.UrlUtils.stripQuery("/home/path?param=val");
     * }
     * will produce:
     * {@code
     * "/home/path"
     * }
     *
     * @param url
     * @return a substring of the originating URL, up to the
     * starting index of the query portion (exclusive).
     */
    public static String stripQuery(String url) {
        if (url == null) {
            return null;
        }

        // Only the first '?' counts. For example, "/p?a=1?b=2" gives "/p".
        int queryIdx = url.indexOf('?');
        if (queryIdx == -1) {
            return url;
        }

        return url.substring(0, queryIdx);
    }

    /**
     * These are MIME types treated as text. contains() compares whole strings, so "text/html;
     * charset=utf-8" does not match "text/html".
     */
    public static final Set<String> TEXT_MIME_TYPES;

    static {
        Set<String> textTypes = new HashSet<>();
        textTypes.add("application/ecmascript");
        textTypes.add("application/javascript");
        textTypes.add("application/json");
        textTypes.add("text/css");
        textTypes.add("text/ecmascript");
        textTypes.add("text/html");
        textTypes.add("text/javascript");
        textTypes.add("text/plain");
        TEXT_MIME_TYPES = textTypes;
    }

}
