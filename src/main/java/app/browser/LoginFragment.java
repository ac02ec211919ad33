/*
 * Shows a login page in a WebView and runs a background LoginTask that either fetches that page
 * for rendering or, when the URL's scheme matches the app's package name, treats the URL as the
 * login returning to the app. handleLoginReturn reads the return URL's extras. After a successful
 * login that was neither cancelled nor a plain "login" check, it removes the stored opt-in
 * preference for the authority. A login started by an API call can finish through LoginCallback;
 * otherwise the success or failure URL is opened on the UI thread. LoginTask reuses ReloadTask's
 * rendering, but only when its fetch yields page data.
 */
package app.browser;

import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import app.auth.CacheChecker;
import app.auth.LoginCallback;
import app.config.AppPrefs;
import app.fragment.ModuleNavigator;
import app.fragment.PageLoader;
import app.links.KgoUrlCreator;
import app.links.MutableLink;
import app.links.MutableUrl;
import app.util.LoginUtils;
import app.web.LoginWebViewClient;
import app.web.WebViewConfigurator;

import edu.mbl.m.R;

import androidx.fragment.app.FragmentActivity;

import okhttp3.Response;

import welbemex.kurogo.activity.ModuleActivity;
import welbemex.kurogo.login.EncryptService;
import welbemex.kurogo.login.EncryptServiceV23;

public class LoginFragment extends WebViewFragment {
    public static final String TAG = LoginFragment.class.getSimpleName();

    /**
     * Created in onViewCreated and attached to the WebView; it stays null until then.
     */
    public LoginWebViewClient webClient;
    /**
     * Filled from the "url" argument in onViewCreated and passed by bindViewModel as the page URL,
     * so it is still null if bindViewModel runs before onViewCreated or the argument is missing.
     */
    public String url;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        // A null view from the parent is passed on without looking up the login views.
        if (view == null) return null;

        webView = view.findViewById(R.id.login_wview);
        bottomBar = view.findViewById(R.id.login_bottomBarLoader);

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The cast throws ClassCastException if the host is some other activity; a detached
        // fragment gives null, which is checked below.
        ModuleActivity activity = (ModuleActivity) getActivity();
        if (activity != null) {
            WebViewConfigurator.configureSettings(activity, webView);
        }
        webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);

        // The client is built with the activity even when it is null.
        webClient = new LoginWebViewClient(activity);
        webView.setWebViewClient(webClient);

        Bundle args = getArguments();
        if (args != null && args.containsKey("url")) {
            url = args.getString("url");

            if (activity != null) {
                activity.showBottomLoader();
            }
            // Starts the fetch with pendingUrl as the target and the argument URL as the page URL;
            // ReloadTask's constructor sets the fragment's pageLoaded flag.
            new LoginFragment.LoginTask(LoginFragment.this, pendingUrl, url).execute();
            if (activity != null) {
                activity.hideBottomLoader();
            }
        } else {
            // With no URL no task is started; the user only sees a generic error toast.
            Log.e(TAG, "Login Fragment has no url parameter");
            Toast.makeText(getContext(), R.string.generic_error_description,
                    Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public String getViewModelKey() {
        // The key is the "url" argument, which may itself be null; the fixed string is used only
        // when there are no arguments at all.
        if (getArguments() != null) {
            return getArguments().getString("url");
        }
        return "OKLoginFragment";
    }
    @Override
    public void bindViewModel(MutableLink pending) {
        // Unlike onViewCreated, this checks the host type before casting. The pending parameter is
        // not read; the task uses the fragment's pendingUrl and url fields.
        ModuleActivity activity = null;
        FragmentActivity parent = getActivity();
        if (parent instanceof ModuleActivity) {
            activity = (ModuleActivity) parent;
        }
        if (activity != null) {
            activity.showBottomLoader();
        }
        new LoginFragment.LoginTask(LoginFragment.this, pendingUrl, url).execute();
        if (activity != null) {
            activity.hideBottomLoader();
        }
    }

    @Override
    public int getLayoutResId() {
        return R.layout.fragment_login;
    }



    /**
     * LoginTask calls this from doInBackground, so it runs off the UI thread; only the final
     * navigation is posted to the UI thread.
     */
    public static void handleLoginReturn(final ModuleActivity activity, final String target) {
        Bundle extras = LoginUtils.createExtrasBundle(target);

        boolean loginSuccess = LoginUtils.isLoginSuccess(extras);
        // For example, an action of "cancel" marks the return as cancelled, and "login" marks it
        // as a plain login check; any other action leaves both false.
        boolean loginCanceled = "cancel".equals(extras.get("_kgologin_action"));
        boolean justCheckLogin = extras.containsKey("_kgologin_action") && "login".equals(extras.getString("_kgologin_action"));

        // Stored opt-in entries are removed only when the login succeeded and the action is
        // neither "cancel" nor "login".
        if (!loginCanceled) {
            if (!justCheckLogin) {
                if (loginSuccess) {
                    SharedPreferences prefs = AppPrefs.getGlobalPrefs();
                    SharedPreferences.Editor editor = prefs.edit();
                    // The key joins the authority with the home URL's host, as OptInDialog builds
                    // it. Both the plain key and the key prefixed with the encrypt service's TAG
                    // go into one editor, and the apply below commits both removals.
                    String prfkey = OptInDialog.prefKeyFor(extras.getString("_kgologin_authority"));
                    editor.remove(prfkey);
                    // API 23 and later use EncryptServiceV23's prefix and older versions use
                    // EncryptService's, the same split OptInDialog uses when it starts the
                    // service.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        String rkey = EncryptServiceV23.TAG + prfkey;
                        editor.remove(rkey).apply();
                    } else {
                        String rkey = EncryptService.TAG + prfkey;
                        editor.remove(rkey).apply();
                    }
                }
            }
        }

        /* a login started by an API call is finished by the login callback
         */
        if (extras.containsKey("_kgologin_return_api")) {
            // When the callback handles the action, the target URL itself is loaded and the
            // success and failure URLs are ignored.
            if (LoginCallback.handleLoginAction(ModuleNavigator.isDeviceSecure(activity), activity, extras, AppPrefs.getGlobalPrefs())) {
                activity.loadUrlAsync(target, false);
                return;
            }
        }
        final MutableLink returnUrl;
        if (loginSuccess) {
            String next = LoginUtils.getDecodedExtra(extras, "_kgologin_success_url");
            // KgoUrlCreator must have been initialised; otherwise a checked Exception is thrown
            // unchecked through sneakyThrow.
            if (KgoUrlCreator.getAppUrl == null || KgoUrlCreator.getBaseUrl == null) {
                throw sneakyThrow(new Exception("KgoUrlCreator.init() must be called before calling create()"));
            }
            // A missing success URL leaves returnUrl null, which the UI step turns into an error
            // toast and a return to the home screen.
            returnUrl = next != null ? new MutableUrl(next, KgoUrlCreator.getAppUrl, KgoUrlCreator.getBaseUrl) : null;
        } else {
            // Any return that isLoginSuccess rejects opens the failure URL.
            Log.w(TAG, "auth api call failed?!?");
            String next = LoginUtils.getDecodedExtra(extras, "_kgologin_failure_url");
            if (KgoUrlCreator.getAppUrl == null || KgoUrlCreator.getBaseUrl == null) {
                throw sneakyThrow(new Exception("KgoUrlCreator.init() must be called before calling create()"));
            }
            returnUrl = next != null ? new MutableUrl(next, KgoUrlCreator.getAppUrl, KgoUrlCreator.getBaseUrl) : null;
        }

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (returnUrl == null) {
                    Log.e(TAG, "empty login return param");
                    Toast.makeText(activity, R.string.generic_error_description,
                            Toast.LENGTH_SHORT).show();
                    ModuleNavigator.goHome(activity);
                } else {
                    Log.e(TAG, "finish callback " + returnUrl.getUrl());
                    PageLoader.useCommitNow = true;
                    PageLoader.startPageRequest(activity, returnUrl);
                }
            }
        });
    }



    /**
     * Fetches only through CacheChecker.fetch, without ReloadTask's fresh or Referer variants, and
     * stops before rendering for app-scheme returns and redirects.
     */
    public static class LoginTask extends ReloadTask {

        public LoginTask(LoginFragment fragment, String target, String pageUrl) {
            super(fragment, target, pageUrl);
        }

        @Override
        public String[] doInBackground(Object... params) {
            // The cast holds because the only constructor takes a LoginFragment.
            LoginFragment fragment = (LoginFragment)fragmentRef.get();
            // Cancelling routes the task to onCancelled, which clears pageLoaded, instead of
            // onPostExecute. The isEmpty check also guarantees currentUrl is non-null below.
            if (fragment == null || TextUtils.isEmpty(currentUrl)) {
                cancel(true);
                return null;
            }

            if (KgoUrlCreator.getAppUrl == null || KgoUrlCreator.getBaseUrl == null) {
                throw sneakyThrow(new Exception("KgoUrlCreator.init() must be called before calling create()"));
            }
            MutableUrl returnUrl = currentUrl != null
                    ? new MutableUrl(currentUrl, KgoUrlCreator.getAppUrl, KgoUrlCreator.getBaseUrl) : null;
            if (returnUrl == null) {
                return null;
            }
            String scheme = Uri.parse(currentUrl).getScheme();
            // A URL scheme equal to the package name means the login came back to the app; the
            // return is handled here and nothing is rendered.
            if (scheme != null && scheme.equalsIgnoreCase(AppPrefs.getPackageName())) {
                /* the login has returned to the app
                 */
                handleLoginReturn((ModuleActivity) fragment.getActivity(), currentUrl);
                // Returning null page data makes onPostExecute skip rendering.
                return null;
            }

            // currentUrl becomes the MutableUrl's resolved form; ReloadTask's onPostExecute later
            // uses it to look up cached page headers.
            currentUrl = returnUrl.getUrl();
            Response response = CacheChecker.fetch(fragment.getContext(), currentUrl);
            if (response == null) {
                cancel(true);
                return null;
            }

            // A redirect is closed and yields no page data, so nothing is rendered.
            if (response.isRedirect()) {
                response.close();
                return null;
            }

            // A non-success status is only logged; its body is still built and rendered.
            if (!response.isSuccessful()) {
                Log.w(TAG, "login response not successful " + response.code());
            }
            String[] fields = PageLoader.buildPageData(response);
            response.close();
            return fields;
        }

        @Override
        public void onPostExecute(String[] pageData) {
            if (isCancelled()) {
                return;
            }
            // Null data skips the parent completely, so no error screen is shown and this task
            // does not hide the bottom loader.
            if (pageData != null) {
                super.onPostExecute(pageData);
            }
        }
    }

    /* rethrows a checked exception without declaring it
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // T is inferred as RuntimeException at each call site, so a checked Exception escapes with
        // no throws clause; the return type only lets callers write "throw sneakyThrow(...)".
        throw (T) thrown;
    }

}
