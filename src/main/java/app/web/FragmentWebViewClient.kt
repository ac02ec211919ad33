/*
 * Connects a WebView to a BrowserFragment. It reports when a page finishes loading, answers HTTP
 * auth challenges, hands GET responses whose mime type ModuleNavigator can open over to it, and
 * routes link clicks through ModuleNavigator.handleScheme. The fragment is held only weakly, and
 * each callback checks that it is still present and added before using it. When the fragment is
 * gone, auth challenges are cancelled and URL loads are blocked. shouldInterceptRequest returns
 * super's result in every path that returns, so opening a document happens as a side effect.
 */
package app.web

import android.net.Uri
import android.util.Log
import android.webkit.HttpAuthHandler
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import android.webkit.WebViewDatabase
import android.widget.Toast
import app.auth.AuthHandler
import app.browser.BrowserFragment
import app.fragment.ModuleNavigator
import app.links.KgoUrlCreator
import app.links.MutableUrl
import edu.mbl.m.R
import welbemex.kurogo.activity.ModuleActivity
import java.lang.ref.WeakReference
import java.net.URL
import java.net.URLConnection

/**
 * Covers the deprecated WebView.getHttpAuthUsernamePassword call used below API 26 and the
 * String-url overload of shouldOverrideUrlLoading.
 */
@Suppress("DEPRECATION")
open class FragmentWebViewClient(fragment: BrowserFragment, private val nativeBrowserTarget: String?) : WebViewClient()
{
    /**
     * A weak reference does not keep a removed fragment alive, so every callback must handle get()
     * returning null.
     */
    private val fragmentRef: WeakReference<BrowserFragment> = WeakReference(fragment)

    override fun onPageFinished(view: WebView, url: String?)
    {
        val fragment: BrowserFragment? = fragmentRef.get()
        // Calling onLoadFinished on a detached fragment could touch a view or activity that no
        // longer exists.
        if (fragment != null && fragment.isAdded)
        {
            fragment.onLoadFinished()
        }
        else
        {
            Log.w(TAG, "no fragment when page finished")
        }
    }

    override fun onReceivedHttpAuthRequest(view: WebView, handler: HttpAuthHandler, host: String?, realm: String?)
    {
        val fragment: BrowserFragment? = fragmentRef.get()
        if (fragment != null && fragment.isAdded)
        {
            // Credentials from AuthHandler come first. They are skipped when host is null.
            var credentials = if (host != null) AuthHandler.findCredentials(host, realm) else null
            if (credentials != null)
            {
                handler.proceed(credentials.userName, credentials.password)
            }
            else if (handler.useHttpAuthUsernamePassword())
            {
                val httpAuthUsernamePassword: Array<String>?

                // From API 26 on, saved credentials are read from WebViewDatabase.
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O)
                {
                    // fragment.context is not null here because isAdded was checked above.
                    httpAuthUsernamePassword = WebViewDatabase.getInstance(fragment.context).getHttpAuthUsernamePassword(host, realm)
                }
                else
                {
                    httpAuthUsernamePassword = view.getHttpAuthUsernamePassword(host, realm)
                }

                // Proceeds only with exactly a username followed by a password. A missing entry or
                // any other length ends in cancel.
                if (httpAuthUsernamePassword != null && httpAuthUsernamePassword.size == 2)
                {
                    handler.proceed(httpAuthUsernamePassword[0], httpAuthUsernamePassword[1])
                }
                else
                {
                    Log.e(TAG, "no credentials to handle challenge!")

                    // Give some visual feedback when authentication failed.
                    Toast.makeText(fragment.activity, fragment.getString(R.string.generic_error_description), Toast.LENGTH_SHORT).show()
                    // Every branch of this method ends with exactly one proceed or cancel, so the
                    // challenge never stays pending.
                    handler.cancel()
                }
            }
            else
            {
                // The WebView reports that stored credentials must not be used, so the challenge
                // is refused.
                handler.cancel()
            }
        }
        else
        {
            // With no fragment to show feedback, the challenge is refused rather than left open.
            handler.cancel()
        }
    }

    override fun shouldInterceptRequest(view: WebView, request: WebResourceRequest): WebResourceResponse?
    {
        // Requests whose mime type ModuleNavigator can open are handed to ModuleActivity.

        // Verify kgoUrl request.
        if (request.url == null || "GET" != request.method)
        {
            // Requests that are not GET, or have no URL, skip mime detection.
            return super.shouldInterceptRequest(view, request)
        }
        val requestUrl = request.url.toString()

        // Guess the URL mime type
        var mimeType: String? = null

        // Only process legit URLs with scheme and path
        val isUri = try
        {
            val uri = Uri.parse(requestUrl)
            uri.isHierarchical && uri.isAbsolute && !uri.isOpaque
        }
        catch (e: Throwable)
        {
            false
        }
        if (isUri)
        {
            // getContentType() makes an HTTP request, so guessing from the URL comes first
            // and getContentType() is the last resort.
            var contentTestUrl = requestUrl
            try
            {
                val uri = Uri.parse(contentTestUrl)
                if (uri.scheme?.startsWith("http") == true) // covers http and https
                {
                    // Drop the fragment before guessing from the name
                    contentTestUrl = uri.buildUpon().fragment(null).build().toString()
                }
            }
            catch (e: Throwable)
            {
                // Keep the unmodified URL
            }

            mimeType = URLConnection.guessContentTypeFromName(contentTestUrl)
            if (mimeType == null)
            {
                val path: String = try
                {
                    // Uri.path leaves out the query, so "/site.css?v=1" still ends with ".css".
                    Uri.parse(requestUrl).path
                }
                catch (e: Throwable)
                {
                    null
                } ?: ""
                // Second tier: a fixed suffix table, used when the name lookup gave nothing.
                mimeType = if (path.endsWith(".html")) "text/html"
                    else if (path.endsWith(".css")) "text/css"
                    else if (path.endsWith(".js")) "application/javascript"
                    else if (path.endsWith(".json")) "application/json"
                    else if (path.endsWith(".woff")) "font/woff"
                    else if (path.endsWith(".ttf")) "text/html"
                    else if (path.endsWith(".jsp")) "text/html"
                    else null
                if (mimeType == null)
                {
                    mimeType = try
                    {
                        // Third tier: the server is asked for the content type. A failed
                        // connection, or a null contentType assigned to the non-null String,
                        // throws and gives null.
                        val rawContentType: String = URL(requestUrl).openConnection().contentType // Expensive!
                        // Strips parameters, for example "text/html; charset=UTF-8" becomes
                        // "text/html".
                        rawContentType.split(";".toRegex()).toTypedArray()[0].trim { it <= ' ' }
                    }
                    catch (e: Throwable)
                    {
                        null
                    }
                }
            }
        }

        // Handle specific mime types.
        val fragment: BrowserFragment? = fragmentRef.get()
        // Both fragment and activity may be null here, and the check below then fails.
        val activity = fragment?.activity
        if (activity is ModuleActivity && ModuleNavigator.isOpenableMimeType(mimeType)) // Openable by ModuleNavigator
        {
            // Throws when getAppUrl or getBaseUrl is unset. This is reached only for an openable
            // mime type with a ModuleActivity host.
            val appProvider = KgoUrlCreator.getAppUrl ?: throw Exception("KgoUrlCreator.init() must be called before calling create()")
            val baseProvider = KgoUrlCreator.getBaseUrl ?: throw Exception("KgoUrlCreator.init() must be called before calling create()")
            val kgoUrl = MutableUrl(requestUrl, appProvider, baseProvider)

            // Process the MutableUrl
            ModuleNavigator.openDocument(activity, kgoUrl, mimeType!!)
        }

        // The WebView still loads the resource itself even after ModuleNavigator has been asked to
        // open the document.
        return super.shouldInterceptRequest(view, request)
    }

    /**
     * If the fragment is gone or not added, this returns true, so the WebView does not load the
     * URL itself.
     */
    override fun shouldOverrideUrlLoading(view: WebView, url: String?): Boolean
    {
        val fragment = fragmentRef.get()
        if (fragment != null && fragment.isAdded)
        {
            // These throw whenever the fragment is added, even if url turns out to be null.
            val appProvider = KgoUrlCreator.getAppUrl ?: throw Exception("KgoUrlCreator.init() must be called before calling create()")
            val baseProvider = KgoUrlCreator.getBaseUrl ?: throw Exception("KgoUrlCreator.init() must be called before calling create()")
            var kgoUrl: MutableUrl? = null
            if (url != null)
            {
                // A null url leaves kgoUrl null, and the method returns false.
                kgoUrl = MutableUrl(url, appProvider, baseProvider)
            }
            val activity = fragment.activity
            if (kgoUrl != null && activity is ModuleActivity)
            {
                // Prepare for the native browser if necessary
                if (!kgoUrl.hasParam("_kgourl_nativebrowser"))
                {
                    if (!nativeBrowserTarget.isNullOrEmpty())
                    {
                        kgoUrl.setParam("_kgourl_nativebrowser", nativeBrowserTarget)
                    }
                }

                // Process the MutableUrl
                val handled = ModuleNavigator.handleScheme(activity, kgoUrl)
                // True means ModuleNavigator handled the URL, so the WebView must not load it.
                if (handled)
                {
                    return true
                }
            }
            // Lets the WebView load the URL normally, which includes hosts that are not a
            // ModuleActivity.
            return false
        }
        return true
    }

    companion object {
        /**
         * Tag for the log lines written by this class.
         */
        private val TAG = FragmentWebViewClient::class.java.simpleName
    }
}
