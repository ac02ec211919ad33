/*
 * Plays the user's side of the login tests against the app's web views and the test server. Pages
 * are read from the last content loaded into a WebView, and links are found by regex on that HTML.
 * A link is tapped by asking the view's WebViewClient. The login form is posted over a real HTTP
 * connection with redirects off, so the Location it returns can be tapped next. Parsing relies on
 * the exact attribute order and quoting of the server's markup.
 */
package welbemex.kurogo.login;

import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.robolectric.shadows.ShadowWebView;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import welbemex.kurogo.AppRun;
import welbemex.kurogo.activity.ModuleActivity;

import static org.robolectric.Shadows.shadowOf;

/** What the user's browser does in the login tests: read a shown page, tap a link, post the login form. */
final class Web {
    private Web() {
    }

    /** AppRun.until: idles the main looper while the app's background work runs, at most 20 s. */
    static boolean until(java.util.function.BooleanSupplier condition) {
        return AppRun.until(condition);
    }

    /**
     * Null when no view has this id or it is not a WebView, which lets callers poll for a web view
     * being gone.
     */
    static WebView webView(android.app.Activity activity, int id) {
        View view = activity.findViewById(id);
        return view instanceof WebView ? (WebView) view : null;
    }

    /**
     * Content comes from the last loadDataWithBaseURL call Robolectric recorded, so pages loaded
     * by URL are not seen. Null means nothing was loaded that way yet.
     */
    static String html(android.app.Activity activity, int id) {
        WebView webView = webView(activity, id);
        if (webView == null) return null;
        ShadowWebView.LoadDataWithBaseURL data = shadowOf(webView).getLastLoadDataWithBaseURL();
        return data == null ? null : data.data;
    }

    /** The href of the element with this id (or of the n-th link when id is null), entities undone. */
    static String href(String html, String id) {
        // The id attribute must be followed directly by href in double quotes. A missing link
        // fails the test with the whole page in the message.
        Matcher m = Pattern.compile("<a id=\"" + id + "\" href=\"([^\"]*)\"").matcher(html);
        if (!m.find()) throw new AssertionError("no link " + id + " in " + html);
        return unescape(m.group(1));
    }

    /**
     * &amp; is replaced last, so "&amp;lt;" becomes "&lt;" and not "<".
     */
    static String unescape(String text) {
        return text.replace("&quot;", "\"").replace("&lt;", "<").replace("&gt;", ">").replace("&amp;", "&");
    }

    /** Taps a link of the page as the WebView would: the page's client decides. */
    static boolean tap(WebView webView, String url) {
        // The return value is whether the client took over the URL, which the cancel test asserts.
        WebViewClient client = shadowOf(webView).getWebViewClient();
        return client.shouldOverrideUrlLoading(webView, url);
    }

    /**
     * Posts the login form of the page (user, password and its hidden fields) like a browser, keeps the
     * cookie it sets in the given cookie manager (null: drop it), and returns where the server sends the user.
     */
    static String postLogin(String formHtml, String user, String password, CookieManager cookies) throws IOException {
        // Only the first post form's action is used. Each hidden input becomes name=value& with
        // its value unescaped and then URL-encoded, and user and password come last.
        Matcher action = Pattern.compile("<form method=\"post\" action=\"([^\"]*)\"").matcher(formHtml);
        if (!action.find()) throw new AssertionError("no form in " + formHtml);
        StringBuilder body = new StringBuilder();
        Matcher hidden = Pattern.compile("<input type=\"hidden\" name=\"([^\"]*)\" value=\"([^\"]*)\">").matcher(formHtml);
        while (hidden.find()) body.append(enc(hidden.group(1))).append('=').append(enc(unescape(hidden.group(2)))).append('&');
        body.append("user=").append(enc(user)).append("&password=").append(enc(password));
        HttpURLConnection connection = (HttpURLConnection) new URL(unescape(action.group(1))).openConnection();
        // Redirects are not followed, so the server's redirect target stays in the Location header
        // for the caller to tap.
        connection.setInstanceFollowRedirects(false);
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        try (OutputStream out = connection.getOutputStream()) {
            out.write(body.toString().getBytes(StandardCharsets.UTF_8));
        }
        // Reading the response code sends the request and waits for the reply before the headers
        // are read.
        connection.getResponseCode();
        // Each Set-Cookie is stored against the server's base URL in the given manager.
        List<String> setCookies = connection.getHeaderFields().get("Set-Cookie");
        if (cookies != null && setCookies != null) {
            for (String cookie : setCookies) cookies.setCookie(AppRun.server.url(), cookie);
        }
        String location = connection.getHeaderField("Location");
        connection.disconnect();
        return location;
    }

    /**
     * Form-encodes as UTF-8, so a space becomes + and & becomes %26.
     */
    private static String enc(String value) {
        return URLEncoder.encode(value, StandardCharsets.UTF_8);
    }
}
