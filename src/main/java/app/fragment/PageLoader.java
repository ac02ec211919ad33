package app.fragment;

import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import app.auth.CacheChecker;
import app.browser.BrowserFragment;
import app.browser.ReloadableFragment;
import app.browser.WebViewFragment;
import app.links.KgoUrlCreator;
import app.links.MutableLink;
import app.links.MutableUrl;
import app.location.theme.SiteManager;
import app.page.headers.PageHeaders;

import edu.mbl.m.R;

import okhttp3.CacheControl;
import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

import welbemex.kurogo.activity.ModuleActivity;
import welbemex.kurogo.application.KurogoApplication;

/**
 * This is where the Fragment is loaded with its WebView content.
 */

public class PageLoader {

    public static final String LOG_TAG = "t";

    // When set, the next fragment transaction is committed synchronously.
    public static boolean useCommitNow = false;


    /**
     * Replaces the content frame with the given fragment and renders the page data into it.
     *
     * @param activity the main activity instance
     * @param link     the link that was loaded
     * @param fragment the fragment showing the page
     * @param pageData the page data built by {@link #buildPageData}
     */
    public static void showFragment(final ModuleActivity activity, MutableLink link,
                                    WebViewFragment fragment, String[] pageData) {


        FragmentManager fragMan = activity.getSupportFragmentManager();
        // We want to replace the current setting with the new one
        // thus this FragmentTransaction will be finished below.
        // The parameter for replace is the view you want to replace with your
        // Fragment, it could be any ViewGroup like a Frame, LL, RL...
        FragmentTransaction ft = fragMan.beginTransaction();
        // A "current" label reloads the page in place. The transaction replaces the frame without
        // a back stack entry, so Back does not return to the page being reloaded.
        if ("current".equals(link.getLabel())) {
            WebViewFragment currentFrag = activity.getCurrentFragment();
            // only a reloadable fragment can retrieve the original url that was being loaded
            if ((currentFrag instanceof ReloadableFragment)
                    && (fragment instanceof ReloadableFragment)) {
                ReloadableFragment reloadFrag = (ReloadableFragment)currentFrag;
                ReloadableFragment newFrag = (ReloadableFragment)fragment;
                // Carries the URL the old fragment first loaded over to its replacement, so the
                // reload keeps the original address.
                newFrag.setUrl(reloadFrag.url);
            }
            ft.replace(R.id.content_frame, fragment, link.getUrl());
        } else {
            // The fragment tag set here is link.getUrl(). startPageRequest later reads it
            // back with getTag() as the Referer for the next request.
            ft.replace(R.id.content_frame, fragment, link.getUrl());
            // Adds the transaction to the back stack under the link's tag.
            ft.addToBackStack( link.getUrl() );
        }


        // Replace current page
        if (useCommitNow) {
            // Runs this transaction synchronously: commitNow() refuses a back stack entry, so a
            // transaction that has one is committed and run at once by executePendingTransactions.
            // The flag is cleared afterwards, so it applies to one transaction only.
            if ("current".equals(link.getLabel())) ft.commitNow(); else ft.commit();
            useCommitNow = false;
        } else {
            ft.commit();
        }
        // Forces any commit() queued above to run now, so the fragment is attached before
        // renderPage uses its webView.
        fragMan.executePendingTransactions();

        // Render the page.
        renderPage(fragment, pageData);

        // In-page data is applied only after the base page has been handed to the WebView.
        if (fragment instanceof ReloadableFragment) {

            ReloadableFragment rf =  (ReloadableFragment) fragment;
            if (rf.pageOptions != null) {
                rf.applyPageOptions(rf.pageOptions);
            }

        } else if (fragment instanceof BrowserFragment) {

            BrowserFragment bf = (BrowserFragment) fragment;
            PageHeaders pageOptions = bf.pageOptions;
            if (pageOptions != null) {
                ModuleActivity browserActivity = (ModuleActivity) bf.getActivity();
                // The fragment may already be detached, leaving no activity to update.
                if (browserActivity == null) {
                    Log.w(BrowserFragment.TAG, "Activity is null when setting UI for page options.");
                } else {
                    bf.swipeRefresh.setEnabled(pageOptions.pullToRefresh);
                    // The pull-to-refresh flag is also stored as the view's tag.
                    bf.swipeRefresh.setTag(pageOptions.pullToRefresh);
                }
            }
        }

        // The toolbar is updated after the new fragment has been committed and rendered.
        activity.updateToolbarForFragment(fragment);
    }


    /**
     * Loads a fragment of the given URL.
     *
     * @param loader the activity using the fragment, so we can call the router callback
     * @param url    the URL string
     */
    public static void loadUrl(final ModuleActivity loader, final String url) {

        // sneakyThrow lets this checked Exception escape without a throws clause.
        if (KgoUrlCreator.getAppUrl == null || KgoUrlCreator.getBaseUrl == null) {
            throw sneakyThrow(new Exception("KgoUrlCreator.init() must be called before calling create()"));
        }

        MutableUrl link = null;

        if (url != null) {
            link = new MutableUrl(url, KgoUrlCreator.getAppUrl, KgoUrlCreator.getBaseUrl);
        }

        if (url != null && link != null) {
            link.toString();
            
            PageLoader.startPageRequest(loader, link);

        } else {
            // A null URL never reaches startPageRequest. The home page is loaded instead.
            Log.e(LOG_TAG, "URL string passed to fragment maker is null, going back home instead.");
            PageLoader.loadHomePage(loader);
        }
    }

    /**
     * Returns null when the activity has been collected or the app is in the background. Callers
     * must then drop their result.
     */
    public static ModuleActivity getActiveActivity(WeakReference<ModuleActivity> weakActivity) {
        // if our activity has gone to the background in the meantime, we do not display
        ModuleActivity activity = weakActivity.get();
        if (activity != null && KurogoApplication.isInForeground()) {
            return activity;
        }
        else {
            Log.w(LOG_TAG, "dropping fragment transaction, callback returned to null activity");
            return null;
        }
    }

    /**
     * Replicates the info the browser gleans from the content type header
     */
    public static String[] buildPageData(Response response) {

        // Returns null when the response has no body or when reading it fails. Otherwise it
        // returns {base URL, content, mime, encoding}, in the order PageData reads them.
        ResponseBody body = response.body();
        if (body != null) {
            MediaType type = body.contentType();
            String mime;
            String encoding;
            if (type == null || TextUtils.isEmpty( type.toString())) {
                mime = "text/html";
                encoding = "utf-8";
            } else {
                String ct = type.toString();
                // content type = text/html;charset=utf-8
                String[] contentTypeElements = ct.split(";",2);
                if (contentTypeElements.length == 0) {
                    // this shouldn't happen
                    mime = "text/html";
                    encoding = "utf-8";
                } else { // length 1 or 2
                    // A leading ';' leaves the first part empty, so mime falls back to text/html.
                    if (TextUtils.isEmpty(contentTypeElements[0])) {
                        mime = "text/html";
                    } else {
                        mime = contentTypeElements[0].trim();
                    }

                    if (contentTypeElements.length > 1 ) { // 2
                        if (TextUtils.isEmpty(contentTypeElements[1])) {
                            encoding = "utf-8";
                        } else {
                            // the parameter is "charset=utf-8": the WebView wants the charset alone
                            encoding = contentTypeElements[1].trim().replaceFirst("(?i)^charset=", "");
                        }
                    } else { // there's only one element (mime)
                        if (isImage(mime)) {
                            // ISO-8859-1 maps every byte to one char, so binary image data survives
                            encoding = StandardCharsets.ISO_8859_1.name();
                        } else {
                            encoding = "utf-8";
                        }
                    }
                }
            }

            // this is used with the fragment webview.loadDataWithBaseURL
            String pageData[] = new String[4];
            pageData[0] = response.request().url().toString();
            pageData[2] = mime;
            pageData[3] = encoding;

            try {
                if (isImage(mime)) {
                    // Image bytes are kept as ISO-8859-1 text. PageData re-encodes them with the
                    // same charset to recover the exact bytes.
                    pageData[1] = new String(body.bytes(), StandardCharsets.ISO_8859_1);
                    pageData[3] = StandardCharsets.ISO_8859_1.name();
                } else if (isHtmlType(mime)) {
                    pageData[1] = body.string();
                } else {
                    // leave content null
                    pageData[1] = null;
                }
                return pageData;
            } catch (IOException e) {
                e.printStackTrace();
                Log.e(LOG_TAG, "i/o exception in fragment: " + e.getMessage());
                Log.w(LOG_TAG, "have a Kurogo Error");
                // A failed read yields null, the same as a missing body.
                return null;
            }

        }

        return null;
    }

    public static boolean isImage(String mimeType) {
        return mimeType != null && mimeType.startsWith("image");
    }

    /**
     * Takes content of a page and loads into the top level of the site.
     */
    public static void renderPage(WebViewFragment fragment, String[] pageData) {
        PageData pd = new PageData(pageData);

        // the base URL is also passed as the history URL
        fragment.webView.loadDataWithBaseURL(pd.baseUrl, pd.data, pd.mimeType, pd.encoding, pd.baseUrl);

        FragmentActivity fActivity = fragment.getActivity();
        if (fActivity instanceof ModuleActivity) {
            ((ModuleActivity)fActivity).hideBottomLoader();
        }
    }

    public static class PageData {

        public String data;
        public String mimeType;
        public String baseUrl;
        public String encoding;

        /**
         * Expects the four-element array from buildPageData. An image is wrapped in an HTML img
         * tag, so the WebView always receives text/html and utf-8 for it.
         */
        public PageData(String[] pageData) {
            baseUrl = pageData[0];
            if (isImage(pageData[2])) {
                mimeType = "text/html";
                String imageData = pageData[1];
                String imageEncoding = pageData[3];
                Charset imageCharset = null;
                try {
                    imageCharset = Charset.forName(imageEncoding);
                } catch (Exception e) {
                    Log.e(LOG_TAG, "Failed to get Charset for " + imageEncoding);
                }
                String encodedData =
                        Base64.encodeToString(imageData.getBytes(imageCharset), Base64.DEFAULT);
                // The data URI always says image/jpeg, whatever the real image type. For example,
                // bytes FF D8 FF encode to "/9j/".
                data = String.format("<img src=\"data:image/jpeg;base64,%1$s\" />", encodedData);
                encoding = "utf-8";

            } else {
                mimeType = pageData[2];
                data = pageData[1];
                encoding = pageData[3];
            }
        }
    }

    /**
     * buildPageData checks isImage first, so image types never reach this. mimeType must not be
     * null.
     */
    public static boolean isHtmlType(String mimeType) {
        // we don't load files into actual html elements
        // just use the webview and launch to another browser when appropriate
        return !mimeType.equals("application/pdf") && !mimeType.equals("image/*") && !mimeType.contains("audio/");
    }

    /**
     * The site home URL is tried first, then the manifest URL. If both fail to build a link,
     * nothing is loaded.
     */
    public static void loadHomePage(final ModuleActivity loader) {

        // the site home url takes precedence, the manifest url is just a fallback

        MutableLink pageToLoad = KgoUrlCreator.INSTANCE.create(SiteManager.homeUrl);
        if (SiteManager.homeUrl != null && pageToLoad != null) {
            pageToLoad.getUrl();
            PageLoader.startPageRequest( loader, pageToLoad );
        } else {
            // bad news, we have a misconfigured site
            // first try it with the manifest url, just in case
            Log.e(LOG_TAG, "Site home URL is null, trying manifest home URL instead.");
            pageToLoad = KgoUrlCreator.INSTANCE.create(KurogoApplication.getKurogoUrl());
            if (pageToLoad != null) {
                PageLoader.startPageRequest( loader, pageToLoad );
            }
        }
    }

    /**
     * The current fragment is read before dispatch, so the toolbar and the referrer reflect the
     * page being left.
     */
    public static void startPageRequest(ModuleActivity activity, MutableLink pageToLoad) {

        WebViewFragment fragment = activity.getCurrentFragment();

        // A link dispatched to an activity or URL handler needs no fragment and no network
        // request.
        if (ModuleNavigator.handleSpecialUrl( activity, pageToLoad )) {
            // this was an activity or url dispatched page not needing a fragment
            pageToLoad.getUrl();
            return;
        }

        // update the menu icon now
        activity.updateToolbarForFragment(fragment);

        ResponseCallback callback = new ResponseCallback( activity, pageToLoad );

        Request.Builder builder = CacheChecker.newRequestBuilder(pageToLoad.getUrl() );
        // With no builder, no request is sent and the callback never runs.
        if (builder != null) {

            if (fragment != null) {

                String referrer = fragment.getTag();

                // The bottom loader is shown only when a fragment exists to host the result.
                activity.showBottomLoader();

                // only send a referrer that differs from the requested URL
                if (referrer != null &&
                        ! referrer.equals( pageToLoad.getUrl() )) {
                    builder.header("Referer", referrer);
                }

            }

            Request request = builder.build();
            // The rebuilt request is sent once, then the flag is cleared so later requests use the
            // normal builder.
            if (ModuleNavigator.exitRequested) {
                pageToLoad.getUrl();
                Request noCacheRequest = request.newBuilder().cacheControl(CacheControl.FORCE_NETWORK).build();

                CacheChecker
                    .getHttpClient().newCall(noCacheRequest)
                    .enqueue(callback);

                ModuleNavigator.exitRequested = false;
            }
            else {
                CacheChecker.getHttpClient().newCall(request).enqueue(callback);
            }

        }
    }

    // rethrows a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // T is erased, so the cast never fails and any Throwable is rethrown. The return type
        // allows callers to write "throw sneakyThrow(...)".
        throw (T) thrown;
    }

}
