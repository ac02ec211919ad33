/*
 * Shows a page in a webview below an optional bar of back, forward, refresh and open-externally
 * buttons, and loads its content through a background task. The URL arrives as the "url" argument
 * and is read into currentUrl in onCreateView. onViewCreated then wires the webview client and
 * buttons, or falls back to the home page when the URL is empty. bindViewModel turns a link into a
 * LoadUrlTask, first handing non-web schemes to module navigation. The task fetches, downloads or
 * follows redirects, and onPostExecute then renders the page, hands off a file or shows an error.
 * Button state follows the webview history through updateNavigationButtons, called from
 * onLoadFinished, onPostExecute, clicks and onResume.
 */
package app.browser;

import android.content.Context;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.fragment.app.FragmentActivity;

import app.auth.CacheChecker;
import app.auth.KurogoInterceptor;
import app.error.AppError;
import app.links.KgoUrlCreator;
import app.links.MutableLink;
import app.links.MutableUrl;
import app.page.headers.PageHeaders;
import app.fragment.ModuleNavigator;
import app.fragment.PageLoader;
import app.location.theme.SiteManager;
import app.location.theme.SiteTheme;
import app.util.ExternalAppLauncher;
import app.util.FileDownloadTask;
import app.util.UrlUtils;
import app.web.FragmentWebViewClient;
import app.web.WebViewConfigurator;

import edu.mbl.m.R;

import java.util.Locale;

import welbemex.kurogo.activity.ModuleActivity;
import welbemex.kurogo.application.KurogoApplication;
import welbemex.kurogo.views.BottomBarLoader;

import okhttp3.Response;

/**
 * Opens a URL in a webview with standard webview configuration
 * and back, forward, refresh and external browser buttons.
 */
public class BrowserFragment extends WebViewFragment {

    public static final String TAG = BrowserFragment.class.getSimpleName();

    /**
     * Null when the layout has no bottom menu; button lookup, theming and updates all check it
     * first.
     */
    public View bottomMenu = null;

    /**
     * Looked up only when bottomMenu is non-null, otherwise left null.
     */
    public ImageButton backButton, forwardButton, refreshButton, externalButton;

    /**
     * Starts as the "url" argument; back, forward and external clicks overwrite it with the
     * webview's current URL.
     */
    public String currentUrl;

    public PageHeaders pageOptions;

    /**
     * True only between onViewCreated and the end of the next onResume, marking the first resume
     * after the view was built.
     */
    public boolean buttonsInitialized = false;

    /** BrowserFragment instance with extra argument for the page URL. */
    public static BrowserFragment newInstance(String url) {
        // The URL is kept in the arguments bundle under "url", so onCreateView can read it back
        // and getViewModelKey can use it as the key.
        BrowserFragment fragment = new BrowserFragment();
        Bundle b = new Bundle();
        b.putString("url", url);
        fragment.setArguments(b);
        return fragment;
    }

    /**
     * Wraps a URL with the app and base URL suppliers of KgoUrlCreator,
     * which must have been initialized; a null URL gives null.
     */
    static MutableUrl createLink(String url) {
        // The supplier check runs before the null test, so even a null URL throws while
        // KgoUrlCreator is uninitialized; sneakyThrow lets the checked Exception escape a method
        // that declares none.
        if (KgoUrlCreator.getAppUrl == null || KgoUrlCreator.getBaseUrl == null) {
            throw BrowserFragment.<RuntimeException>sneakyThrow(
                    new Exception("KgoUrlCreator.init() must be called before calling create()"));
        }
        if (url == null) {
            return null;
        }
        return new MutableUrl(url, KgoUrlCreator.getAppUrl, KgoUrlCreator.getBaseUrl);
    }

    /** Throws a checked exception without declaring it. */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is erased at runtime, so the given Throwable is thrown as it is; the
        // RuntimeException return type only lets callers write throw in front of the call.
        throw (T) thrown;
    }

    @Override
    public int getLayoutResId() {
        return R.layout.fragment_browser;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        // A null view from the parent ends setup here, leaving webView and currentUrl unset.
        if (view == null) { return null; }

        // Subclasses with another layout reassign webView and bottomBar after calling this method.
        webView = (WebView)view.findViewById(R.id.urla_WebView);

        bottomBar = (BottomBarLoader)view.findViewById(R.id.urla_bottomBarLoader);
        bottomMenu = view.findViewById(R.id.urla_bottomMenu);

        if (getArguments() != null) {
            // Without arguments currentUrl stays null, and onViewCreated then goes to the home
            // page.
            currentUrl = getArguments().getString("url");
        }

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // An empty or null URL sets the commit-now flag before loading home and skips all
        // webview and button setup.
        if (TextUtils.isEmpty(currentUrl)) {
            Log.e(TAG, "Fragment error, browser type with no url, returning home");
            PageLoader.useCommitNow = true;
            PageLoader.loadHomePage((ModuleActivity)getActivity());
            return;
        }

        FragmentActivity activity = getActivity();

        // The loader shown here is hidden by onLoadFinished, onPostExecute or a later onResume.
        if (activity instanceof ModuleActivity) {
            ((ModuleActivity) activity).showBottomLoader();
        }

        if (getContext()!= null) {
            WebViewConfigurator.configureSettings(getContext(), webView);
        }
        // The page type comes from getPageType, so a subclass can change what the client is given,
        // e.g. "internal_page" in the no-nav variant.
        webView.setWebViewClient(new FragmentWebViewClient(this, getPageType()));

        if (bottomMenu != null) {
            backButton = (ImageButton) view.findViewById(R.id.urla_action_back);
            // Back, forward and refresh start disabled until updateNavigationButtons checks the
            // history; the external button stays enabled.
            backButton.setEnabled(false);
            forwardButton = (ImageButton) view.findViewById(R.id.urla_action_forward);
            forwardButton.setEnabled(false);
            refreshButton = (ImageButton) view.findViewById(R.id.urla_action_refresh);
            refreshButton.setEnabled(false);
            externalButton = (ImageButton) view.findViewById(R.id.urla_action_external);

            // One shared listener serves all four buttons and tells them apart by view id.
            refreshButton.setOnClickListener(navigationClickListener);
            backButton.setOnClickListener(navigationClickListener);
            forwardButton.setOnClickListener(navigationClickListener);
            externalButton.setOnClickListener(navigationClickListener);

        }

        // Set even without a bottom menu, so the first onResume after this keeps the loader shown
        // above.
        buttonsInitialized = true;

        if (getActivity() != null) {
            ActionBar bar = ((ModuleActivity)getActivity()).getSupportActionBar();
            if (bar != null) {
                bar.show();
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        FragmentActivity activity = getActivity();

        // A false flag means no onViewCreated ran since the last resume, because the flag is
        // cleared at the end of each resume, so the loader is hidden.
        if (!buttonsInitialized) {
            Log.w(TAG, "resume hide bottom loader");
            if (activity instanceof ModuleActivity) {
                ((ModuleActivity) activity).hideBottomLoader();
            }
        }
        if (bottomMenu != null) {
            SiteTheme theme = SiteManager.getSiteTheme();
            if (theme != null) {
                bottomMenu.setBackgroundColor(theme.navbarBackgroundColor);

                boolean isDark;

                // The style is matched case-insensitively: "Dark" or "dark_icons" pick the dark
                // background, while an empty or null style picks the light one.
                if (TextUtils.isEmpty(theme.navbarIconStyle)) {
                    isDark = false;
                } else {
                    isDark = theme.navbarIconStyle.toLowerCase(Locale.ENGLISH).contains("dark");
                }

                // All four buttons take the navbar text color as a multiply filter over their
                // icons.
                applyButtonTheme(backButton, theme.navbarTextColor, isDark);
                applyButtonTheme(forwardButton, theme.navbarTextColor, isDark);
                applyButtonTheme(refreshButton, theme.navbarTextColor, isDark);
                applyButtonTheme(externalButton, theme.navbarTextColor, isDark);
            }

            if (!buttonsInitialized) {
                Log.w(TAG, "resume hide bottom loader");
                if (activity instanceof ModuleActivity) {
                    ((ModuleActivity) activity).hideBottomLoader();
                }
            } else {
                Log.w(TAG, "no theme for browser buttons");
            }

            // Button state is re-read from the webview history on every resume that has a bottom
            // menu.
            updateNavigationButtons();
        }
        // Cleared so that later resumes without a new onViewCreated take the hide-loader path.
        buttonsInitialized = false;
    }

    public String getPageType() {
        // Passed to FragmentWebViewClient in onViewCreated; subclasses override it.
        return "internal";
    }

    @Override
    public String getViewModelKey() {
        // Fragments with the same URL argument share a key; without arguments a fixed fallback key
        // is used.
        return getArguments() != null ? getArguments().getString("url") : "OKBrowserFragment";
    }

    @Override
    public void bindViewModel(MutableLink link) {
        // A caller-supplied link counts as a deep link and loads through the parent task's path; a
        // null link is rebuilt from currentUrl and loads through a network fetch.
        boolean isDeepLink = true;
        if(link == null) {
            link = createLink(currentUrl);
            isDeepLink = false;
        }
        if(link != null) {
            String url = link.getUrl();
            String scheme = Uri.parse(url).getScheme();
            String lastUrl = url;
            if (!TextUtils.isEmpty(scheme) && !(scheme.equals("http") || scheme.equals("https"))) {
                //handle non-Web
                ModuleActivity activity = ((ModuleActivity) getActivity());
                // Special-URL handling is tried before generic scheme handling; if either one
                // succeeds, the load ends here.
                if (ModuleNavigator.handleSpecialUrl(activity, link) || ModuleNavigator.handleScheme(activity, link)) {
                    return;
                }
                // dispatch failed, stay on page
                if (webView == null || webView.getUrl() == null) {
                    // With nothing shown yet there is no page to stay on, so the error toast is
                    // followed by a back press.
                    Toast.makeText(activity, getString(R.string.generic_error_description), Toast.LENGTH_SHORT).show();
                    if (activity != null) {
                        activity.onBackPressed();
                    }
                    return;
                } else {
                    // The webview's current page becomes the task's third argument, so that page
                    // is loaded instead of the link that could not be dispatched.
                    lastUrl = webView.getUrl();
                }
            } else if (!TextUtils.isEmpty(scheme)) {
                FragmentActivity activity = getActivity();
                if (activity instanceof ModuleActivity) {
                    ((ModuleActivity) activity).hideBottomLoader();
                }
                // For web links pendingUrl is set to the page now in the webview, passed through
                // createLink, while the link's own URL goes in as lastUrl.
                if (webView != null && webView.getUrl() != null) {
                    MutableUrl lastUri = createLink(webView.getUrl());
                    if (lastUri != null) {
                        pendingUrl = lastUri.getUrl();
                    }
                }
            }

            // execute() with no parameters makes doInBackground defer to the parent task;
            // execute(true) takes the network path.
            if (isDeepLink) {
                new LoadUrlTask(this, pendingUrl, lastUrl).execute();
            } else {
                new LoadUrlTask(this, pendingUrl, lastUrl).execute(true);
            }
        }
    }

    public void onLoadFinished() {
        if (getActivity() != null) {
            // The bottom bar is hidden only while connected; offline it is left as it is.
            if (KurogoApplication.instance.isConnected() && bottomBar.getVisibility() == View.VISIBLE) {
                bottomBar.setVisibility(View.GONE);
            }
            updateNavigationButtons();

            FragmentActivity activity = getActivity();
            if (activity instanceof ModuleActivity) {
                ((ModuleActivity) activity).hideBottomLoader();
            }

        }
    }

    public void applyButtonTheme(ImageButton button, int textColor, boolean isDark) {
        // MULTIPLY scales each icon pixel by textColor, so white icon pixels take the color
        // exactly and darker pixels stay darker.
        if (isDark) {
            button.setBackgroundResource(R.drawable.bg_browser_btn_dk);
        } else {
            button.setBackgroundResource(R.drawable.bg_browser_btn);
        }
        button.getDrawable().setColorFilter(new PorterDuffColorFilter(textColor, PorterDuff.Mode.MULTIPLY));
    }

    public final View.OnClickListener navigationClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The clicked button is disabled first and re-enabled only on success paths. A failed
            // back or forward stays disabled until updateNavigationButtons runs, and a failed
            // external action stays disabled.
            v.setEnabled(false);
            int action = v.getId();

            if (action == R.id.urla_action_back) {
                if (webView.canGoBack()) {
                    webView.goBack();
                    currentUrl = webView.getUrl();
                    updateNavigationButtons();
                    v.setEnabled(true);
                } else {
                    Log.w(TAG, "back should already be disabled");
                }
            } else if (action == R.id.urla_action_forward) {
                if (webView.canGoForward()) {
                    webView.goForward();
                    currentUrl = webView.getUrl();
                    updateNavigationButtons();
                    v.setEnabled(true);
                }
            } else if (action == R.id.urla_action_refresh) {
                if (webView.getUrl() == null) {
                    Log.w(TAG, "null mPageAddress in refresh");
                } else {
                    // clearCache(true) also drops the webview's disk-cached files. The non-null
                    // link then makes the rebind a deep link, so the load goes through the parent
                    // task.
                    webView.clearCache(true);
                    bindViewModel(createLink(webView.getUrl()));
                }
                v.setEnabled(true);
            } else if (action == R.id.urla_action_external) {
                if (webView.getUrl() != null) {
                    // actual webview location may be more up to date than currentUrl
                    currentUrl = webView.getUrl();
                }
                if (currentUrl != null) {
                    // ACTION_VIEW hands the URL to whatever app the system resolves for it.
                    Intent i = new Intent(Intent.ACTION_VIEW);
                    i.setData(Uri.parse(currentUrl));
                    startActivity(i);
                    v.setEnabled(true);
                } else {
                    Log.w(TAG, "mPageAddress activity external action has empty URL");
                }
            }
        }
    };

    public final void updateButtonAlpha(ImageButton button) {
        if (button.isEnabled()) {
            // Enabled buttons draw at full alpha 255; disabled ones at 0xFF * 0.4 = 102.0, cast to
            // 102, or 40 percent.
            button.getDrawable().setAlpha(0xFF);
        } else {
            button.getDrawable().setAlpha( (int) (0xFF * 0.4));
        }
        // Redraws the button, since the alpha was changed on the drawable and not through the
        // view.
        button.invalidate();
    }

    public final void updateNavigationButtons() {
        // Without a bottom menu the buttons were never looked up, so nothing is updated.
        if (bottomMenu == null) {
            return;
        }
        backButton.setEnabled(webView.canGoBack());
        updateButtonAlpha(backButton);
        forwardButton.setEnabled(webView.canGoForward());
        updateButtonAlpha(forwardButton);
        // Refresh needs a loaded URL; with none it is disabled, and a refresh click would only
        // log.
        if (webView != null && webView.getUrl() == null) {
            refreshButton.setEnabled(false);
        } else {
            refreshButton.setEnabled(true);
        }
        updateButtonAlpha(refreshButton);
    }

    // loads the page for the WebView
    public static class LoadUrlTask extends ReloadTask {

        /**
         * Set only on the network path of doInBackground and read in onPostExecute. When the
         * parent task handles the load it stays 0, so the 401 branch is skipped.
         */
        public int statusCode;

        public LoadUrlTask(BrowserFragment fragment, String pendingUrl, String currentUrl) {
            super(fragment, pendingUrl, currentUrl);
        }

        @Override
        public String[] doInBackground(Object... params) {
            WebViewFragment fragment = fragmentRef.get();
            // A missing fragment cancels the task and ends it with no page data.
            if (fragment == null) {
                cancel(true);
                return null;
            }
            FragmentActivity activity = fragment.getActivity();

            // download links are saved instead of shown
            MutableLink downloadUri = KgoUrlCreator.create(currentUrl);
            // Download links are fetched under the normal cache rules; PDFs are saved and calendar
            // files downloaded, and the task returns null in every case.
            if (downloadUri != null && downloadUri.hasParam("_kgourl_download")) {
                Context context = fragment.getContext();
                String checkUrl = currentUrl;
                Response httpResponse = CacheChecker.fetch(context, checkUrl);
                // Empty or timed-out responses are only logged, and nothing is saved.
                if (KurogoInterceptor.isEmptyOrTimeout(httpResponse)) {
                    Log.e(FileDownloadTask.TAG, "bad response: " +checkUrl);
                } else if (httpResponse != null) {
                    String[] pageData = PageLoader.buildPageData(httpResponse);

                    // Index 2 of the page data is compared against MIME types, and index 0 is
                    // checked for a file extension.
                    if (pageData != null && pageData[2] != null) {
                        if (pageData[2].equals("application/pdf")) {
                            FileDownloadTask.fetchAndSaveResponse(context, httpResponse, pageData[2]);

                        } else if ( pageData[2].equals("text/calendar") ||
                                pageData[0].endsWith(".ics")) {
                            FileDownloadTask.downloadUrl(context, checkUrl);
                        }

                    }
                }
                return null;
            }

            // No execute parameters means a deep link or refresh from bindViewModel, which the
            // parent task's reload handles.
            if (params.length == 0) {
                return super.doInBackground(params);
            }

            // open internal page, network request
            Response response = CacheChecker.fetchResponse(fragment.getContext(), currentUrl);
            // && binds tighter than ||, so this accepts any successful code, or code 401 when it
            // is not a redirect.
            if (response != null && (response.isSuccessful() || response.code() == 401 && !response.isRedirect())) {
                statusCode = response.code();

                String[] pageData = PageLoader.buildPageData(response);
                // The response is closed only after buildPageData, which is given the open
                // response.
                response.close();
                // Calendar content, known by MIME type or an .ics URL at index 0, is downloaded
                // instead of shown.
                if (pageData != null && (pageData[2].equals("text/calendar") || pageData[0].endsWith(".ics"))) {
                    Context context = fragment.getContext();
                    FileDownloadTask.downloadUrl(context, pageData[0]);

                    return null;
                }
                return pageData;
            } else {
                Log.w(ReloadTask.TAG, "unsuccessful LoadUrl task "+(response == null ? "null response" : response.code()));
                if (response != null) {
                    response.close();
                }
                // redirect management
                if (response != null && response.isRedirect()) {
                    // The status and headers are still readable after close, since closing
                    // releases only the body.
                    String locationHeader = response.header("Location");
                    MutableLink redirectLink = KgoUrlCreator.create(locationHeader);
                    // a redirect that a module can handle cancels the load
                    if (redirectLink != null && redirectLink.getUrl() != null) {
                        if (activity instanceof ModuleActivity &&
                                ModuleNavigator.handleSpecialUrl((ModuleActivity) activity, redirectLink)) {
                            // onPostExecute checks isCancelled and returns early, so nothing is
                            // rendered or reported when a module has taken the redirect.
                            cancel(true);
                        }
                    }
                }
            }
            return null;
        }

        @Override
        public void onPostExecute(String[] pageData) {
            WebViewFragment fragment = fragmentRef.get();
            ModuleActivity activity = null;
            if (fragment != null) {
                // pageLoaded is reset whenever the fragment still exists, even if the result is
                // then dropped.
                fragment.pageLoaded = false;
                activity = (ModuleActivity) fragment.getActivity();
            }

            // A null fragment also ends here, since activity then stays null, so the lines below
            // can use fragment directly.
            if (activity == null || activity.isFinishing() || isCancelled()) {
                Log.w(TAG, "LoadUrl task has no context");
                return;
            }

            if (pageData == null) {
                AppError.showError(activity);
            } else if (statusCode == 401) {
                // A 401 reply that still gave page data is loaded by the webview itself,
                // preferring the URL at index 0 over the task's URL. This branch returns before
                // the buttons and loader are updated.
                if (pageData.length > 0 && !TextUtils.isEmpty(pageData[0])) {
                    fragment.webView.loadUrl(pageData[0]);
                } else {
                    fragment.webView.loadUrl(currentUrl);
                }

                return;
            } else if (pageData.length > 2 && !TextUtils.isEmpty(pageData[2]) && !UrlUtils.TEXT_MIME_TYPES.contains(pageData[2])) {

                // non-text files
                if ("application/pdf".equals(pageData[2])) {
                    FileDownloadTask downloadTask = new FileDownloadTask(pageData[0], activity);
                    downloadTask.execute();

                } else if (fragment.getContext() != null) {
                    ExternalAppLauncher.openWithChooser(fragment.getContext(), Uri.parse(pageData[0]));
                }

            } else {
                PageLoader.renderPage(fragment, pageData);
            }

            ((BrowserFragment)fragment).updateNavigationButtons();
            // Reached after an error, a file hand-off or a render; the cast holds because the
            // constructor accepts only a BrowserFragment.
            activity.hideBottomLoader();
        }
    }
}
