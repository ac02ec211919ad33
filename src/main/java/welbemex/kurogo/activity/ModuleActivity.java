/*
 * Runs a Kurogo site's web pages inside one activity. Web view fragments live in content_frame,
 * and ModuleNavigator, PageLoader and SiteManager decide which page is loaded, popped or sent
 * home. Launch and new intents put a target URL in the intent extras, and onCreate and onResume
 * read it back and load it. Toolbar tags under content_frame and loginLoader carry a pending
 * target URL and a login-from-tab marker between a started activity and onActivityResult. Back
 * presses pass a fixed order of overlays, login states and navigation-group rules before the back
 * stack is popped. Bridge handlers stored by startActivityWithCallback are keyed by request code
 * and removed once their result is handled.
 */
package welbemex.kurogo.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.util.SparseArray;
import android.view.View;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.core.view.ViewGroupKt;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.material.snackbar.Snackbar;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDialog;
import androidx.fragment.app.FragmentManager;

import kotlin.sequences.SequencesKt;

import app.ui.tasks.ActionBarResetTask;
import app.ui.tasks.BottomLoaderHost;
import app.ui.tasks.LoginUrlRunnable;
import app.ui.tasks.NetworkAlertActivity;
import app.ui.tasks.TitleClearTask;
import app.ui.tasks.TitleUpdateTask;
import app.webbridge.BridgeHandler;
import app.auth.KurogoInterceptor;
import app.config.AppPrefs;
import app.config.DeepLinkRouter;
import app.error.AppError;
import app.browser.LoginFragment;
import app.browser.ReloadableFragment;
import app.browser.SplashFragment;
import app.browser.WebViewCheck;
import app.browser.WebViewFragment;
import app.auth.HelloRequest;
import app.auth.LoginCallback.LoginListener;
import app.auth.OutboundLinkRequest;
import app.auth.CacheChecker;
import app.page.headers.Menu;
import app.page.headers.PageHeaders;
import app.fragment.LoginCallback;
import app.fragment.ModuleNavigator;
import app.fragment.PageLoader;
import app.location.theme.SiteManager;
import app.location.theme.SiteTheme;
import app.links.KgoUrlCreator;
import app.links.MutableLink;
import app.links.MutableUrl;
import app.util.ImageStateHolder;
import app.util.LogKtKt;
import app.util.LoginUtils;
import app.web.WebViewConfigurator;

import edu.mbl.m.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import welbemex.kurogo.application.KurogoApplication;

import org.json.JSONObject;

/**
 * Relies on fields inherited from BottomLoaderHost or above (toolbar, drawerLayout, leftDrawer,
 * extras, menuPending and the drawer views), and receives login outcomes as a LoginListener.
 */
public class ModuleActivity extends BottomLoaderHost implements LoginListener {

    public static final String TAG = ModuleActivity.class.getSimpleName();
    /**
     * Created once in onCreate with the updateScreen text. intentReceiver re-styles and shows it
     * for each page update, and onBackPressed dismisses it before handling back on a page.
     */
    public Snackbar mSnackbar;

    public Bundle savedState;
    /**
     * Bridge handlers keyed by request code. The array is created lazily by
     * startActivityWithCallback, entries are removed in onActivityResult, and onDestroy drops the
     * whole array, so it may be null at any time.
     */
    public SparseArray<BridgeHandler> mActivityCallbacks;

    /**
     * Set by onNewIntent and cleared in onCreate and onResume. When it is true, onResume on a
     * normal page reloads the url extra of the current intent, unless a pending target URL tag
     * sits on the toolbar.
     */
    public boolean refreshOnResume = false;
    /**
     * dismissDialogs dismisses every dialog here and then clears the list. onPause calls it on
     * each pause, so no listed dialog outlives a paused activity and none is dismissed twice.
     */
    public final ArrayList<AlertDialog> mDialogs = new ArrayList<AlertDialog>();
    /**
     * One shared runnable, posted by both navigationMenuUpdate and userMenuUpdate, so the options
     * menu is rebuilt on the UI thread after either menu changes.
     */
    public final Runnable menuInvalidator = new Runnable() {
        @Override
        public void run() { supportInvalidateOptionsMenu(); }
    };
    /**
     * Registered in onResume for KurogoInterceptor.PAGE_UPDATED and unregistered in onPause. It
     * expects a PageHeaders under PageOptions and a String array under PageContent whose first
     * element is the page URL. Broadcasts without extras are ignored.
     */
    public final BroadcastReceiver intentReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getExtras() != null) {
                final PageHeaders pageOptions = (PageHeaders) intent.getExtras().get("PageOptions");
                final String[] pageContent = (String[]) intent.getExtras().get("PageContent");
                setLoadingIndicator(false);
                // setDuration takes milliseconds here, so 5000 keeps the bar up for five seconds
                // and replaces the LENGTH_LONG given at creation.
                mSnackbar.setDuration(5000);
                mSnackbar.getView().setBackgroundColor(ContextCompat.getColor(context, R.color.updateScreenColor));
                mSnackbar.setAction(R.string.reload, new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The URL check runs when Reload is clicked, not when the broadcast
                        // arrives, so a click after navigating to another page updates nothing.
                        if (pageContent != null && pageContent[0] != null) {
                            MutableUrl link = createKgoUrl(pageContent[0]);
                            if (link != null) {
                                String url = link.getUrl();
                                // Fragment tags hold page URLs, which is what lets the tag be
                                // compared with the updated page's URL below.
                                String currentTag = getCurrentFragment().getTag();
                                // only reload when the update belongs to the page on screen
                                if (currentTag != null && currentTag.equals(url)) {
                                    KurogoInterceptor.updatePageOnUiThread(ModuleActivity.this, pageContent, pageOptions);
                                }
                            }
                        }
                    }
                });
                mSnackbar.show();
            }
        }
    };

    /**
     * Builds an explicit intent for this activity with the page under the url extra, which is the
     * key that onCreate, onNewIntent and onResume look up.
     */
    public static Intent createIntent(Context context, String url) {
        Intent intent = new Intent(context, ModuleActivity.class);
        intent.putExtra("url", url);
        return intent;
    }



    /**
     * Does nothing while the app is in the background. Otherwise, on the UI thread, it turns the
     * loader on and hands the target, or the site home URL as a fallback, to CacheChecker together
     * with a LoginCallback that carries on from there.
     */
    @Override
    public void onLoginResult(final String targetUrl, final boolean isNewSite) {
        if (!KurogoApplication.isInForeground()) return;

        runOnUiThread(new Runnable() {
            @Override
            public void run() {

                // The toast does not stop the flow. An empty target still falls through to the
                // home URL below.
                if (!TextUtils.isEmpty(targetUrl)) {
                    MutableUrl link = createKgoUrl(targetUrl);
                    if (link == null) {
                        Toast.makeText(ModuleActivity.this, R.string.generic_error_description, Toast.LENGTH_SHORT).show();
                    }
                } else {
                    Toast.makeText(ModuleActivity.this, R.string.generic_error_description, Toast.LENGTH_SHORT).show();
                }

                ModuleActivity activity = ModuleActivity.this;
                String redirectUrl = targetUrl;

                activity.setLoadingIndicator(true);

                MutableLink link;
                // KgoUrlCreator.create runs twice, once as a test and once to keep the result.
                // Example: an empty targetUrl, or one for which create returns null, makes link
                // the one built from SiteManager.homeUrl.
                if (!TextUtils.isEmpty(redirectUrl) && KgoUrlCreator.INSTANCE.create(redirectUrl) != null) {
                    link = KgoUrlCreator.INSTANCE.create(redirectUrl);
                } else {
                    link = createKgoUrl(SiteManager.homeUrl);
                }

                // A null home URL also gives a null link, and then no cache check is enqueued at
                // all.
                if (link != null) {
                    CacheChecker.enqueue(link.getUrl(), new LoginCallback(activity, link));
                }
            }
        });
    }



    /**
     * Recovers after a login for the given URL was abandoned or failed. With a parent link it pops
     * back to the parent, but only when a LoginFragment is showing. With a matching login
     * authority it restarts at the auth-failed URL. With a null URL it goes home. In every case it
     * finishes with the loader hidden.
     */
    public void loadUrlInternal(String url) {

        // Marks this load as backward navigation; the flag and pendingLogin are always reset at
        // the end.
        ModuleNavigator.navigatingBack = true;

        MutableUrl link = createKgoUrl(url);
        if (link != null) {

            MutableLink parentLink = ModuleNavigator.getParentUrl(link);
            // The login authority is used only in the branch without a parent link.
            String authority = link.getParam("_kgologin_authority");
            Fragment fragment = getCurrentFragment();

            if (parentLink != null) {
                parentLink.getAbsoluteUrl();
                if (fragment instanceof LoginFragment && fragment.getActivity() instanceof ModuleActivity) {
                    ModuleNavigator.popTo(this, parentLink);
                }

            } else if (SiteManager.authority != null && SiteManager.authority.equals(authority) && !TextUtils.isEmpty(SiteManager.authFailedUrl)) {
                // Reached only when there is no parent link, the URL's _kgologin_authority equals
                // the site's authority, and an auth-failed URL is stored. A null site authority
                // never matches.
                ModuleNavigator.restart(this, SiteManager.authFailedUrl);
            }
            // Clears the marker that onActivityResult reads as sentFromTab.
            getToolbar().setTag(R.id.loginLoader, null);
            ModuleNavigator.pendingLogin = false;
        } else {
            ModuleNavigator.goHome(this);
        }

        ModuleNavigator.navigatingBack = false;
        ModuleNavigator.pendingLogin = false;
        setLoadingIndicator(false);

    }



    /**
     * Answers a bridge call by running kurogo.nativeAPICallback(id, error, data) in the current
     * page's web view. A missing data object or error becomes the literal null. Example: id 7,
     * data {"a":1} and no error give kurogo.nativeAPICallback(7, null, {"a":1}).
     */
    public void sendNativeApiCallback(int callbackId, JSONObject data, AppError error) {
        String errorJson = "null";
        String dataJson = data == null ? "null" : data.toString();

        if(error != null) {
            JSONObject errorObj = new JSONObject();

            // If building the error object fails, this is only logged and errorJson keeps its
            // literal null, so the page then receives a call with a null error.
            try {
                // code is always written, while title and message are added only when the AppError
                // supplies a non-null message or detail.
                errorObj.put("code", error.code);

                String errorTitle = error.message;
                if (errorTitle != null) {
                    errorObj.put("title", errorTitle);
                }

                String errorMessage = error.getDetail();
                if (errorMessage != null) {
                    errorObj.put("message", errorMessage);
                }

                errorJson = errorObj.toString();

            } catch (Exception e) {
                Log.w(TAG, "Unable to build error json object: " + e.toString());

            }
        }

        String callback = "kurogo.nativeAPICallback("+callbackId+", "+errorJson+", "+dataJson+")";
        // The null callback means the script's return value is ignored. evaluateJavascript runs it
        // without waiting for a result.
        getCurrentFragment().webView.evaluateJavascript(callback, null);

    }



    /**
     * Returns false for a null or empty array, so it can be called before the first registration
     * and after onDestroy.
     */
    public boolean hasActivityCallback(int requestCode) {
        return mActivityCallbacks != null &&
                mActivityCallbacks.size() > 0 &&
                mActivityCallbacks.indexOfKey(requestCode) >= 0;
    }

    /**
     * Null entries are skipped. The list is cleared once after the loop rather than element by
     * element through the iterator.
     */
    public void dismissDialogs() {
        Iterator<AlertDialog> i = mDialogs.iterator();
        while (i.hasNext()) {
            AppCompatDialog dialog = i.next();
            if (dialog != null) {
                dialog.dismiss();
            }
        }
        mDialogs.clear();
    }

    /**
     * Handles a drawer menu tap. Offline, only cached items go ahead. ModuleNavigator then gets
     * the first chance to handle special URLs; otherwise the tap goes home, pops to the home entry
     * and loads the item, or loads the item directly. Afterwards the tap may be reported as an
     * outbound-link analytics request.
     */
    @Override
    public void menuClick(View v) {

        MutableLink url = getMenuTagKgoUrl(v);

        // verify menu item is in the cache when offline
        boolean hasConnection  = KurogoApplication.isNetworkConnected(this);
        if (!hasConnection) {
            String itemUrl = url.getUrl();
            MutableUrl itemLink = createKgoUrl(itemUrl);
            // A cached item also nudges a resumed NetworkAlertActivity with a connectivity-change
            // broadcast, and then the normal navigation below runs. An uncached item stops here
            // with a toast.
            if (itemLink == null || CacheChecker.isCached(itemLink.getUrl())) {
                AppCompatActivity page = KurogoApplication.instance.resumedPage;
                // The broadcast is local, so only receivers registered with LocalBroadcastManager
                // receive it.
                if (page instanceof NetworkAlertActivity) {
                    LocalBroadcastManager bm = LocalBroadcastManager.getInstance(page);
                    bm.sendBroadcast(new Intent("android.net.conn.CONNECTIVITY_CHANGE"));
                }

            } else {
                Log.w(TAG, "Menu item not in cache, error toast");
                Toast.makeText(this, R.string.error_connection_not_established_detail, Toast.LENGTH_SHORT).show();
                return;
            }
        }

        WebViewFragment current = getCurrentFragment();
        if (!ModuleNavigator.handleSpecialUrl(this, url)) {

            // The home URL counts as home only when DeepLinkRouter finds no route for it. A
            // current reloadable page whose isUrlValid is true is left as it is rather than sent
            // home.
            if (SiteManager.isHomeUrl(url.getUrl()) && DeepLinkRouter.routeFromRequest(url) == null) {
                if (!(current instanceof ReloadableFragment && ((ReloadableFragment)current).isUrlValid())) {
                    ModuleNavigator.goHome(this);
                }
            } else if (current != null) {
                // pop the back stack down to the home entry before loading the item
                FragmentManager fm = getSupportFragmentManager();
                // Flags 0 keep the home entry itself on the stack. popBackStack only queues the
                // pop, so the page request below starts before the pop has run.
                fm.popBackStack(SiteManager.homeUrl, 0);
                PageLoader.startPageRequest(this, url);
            } else {
                // With no current page the item is loaded directly. The last argument is false
                // only for items of type external.
                ModuleNavigator.load(this, url, !"external".equals(url.getType()));
            }
        }

        // The flag is copied from the app prefs only when that pref is true. A false or missing
        // pref leaves the flag null, so this lookup repeats on every tap.
        if (AppPrefs.externalLinkAnalytics == null) {
            // check if needed pref exists but has not been set
            String prefTest = AppPrefs.getAppPref("SupportsExternalLinkAnalytics", null);
            if (prefTest != null && Boolean.valueOf(prefTest)) {
                AppPrefs.externalLinkAnalytics = prefTest;
            }
        }

        // Boolean.valueOf(null) is false, so nothing is reported until the flag holds a true
        // value.
        if (Boolean.valueOf(AppPrefs.externalLinkAnalytics)) {

            Fragment fragment = getCurrentFragment();

            // Only contact and external items are reported. The page they were tapped from must be
            // non-external and cached with both a module and a command; otherwise nothing is sent.
            if (url.isContact() || "external".equals(url.getType())) {
                OutboundLinkRequest request = new OutboundLinkRequest();

                String parentUrl = fragment.getTag();
                if (parentUrl != null) {
                    MutableUrl parentLink = createKgoUrl(parentUrl);
                    if (!"external".equals(parentLink.getType())) {
                        parentLink.getUrl();
                        PageHeaders parentPage = PageHeaders.getCachedPage(parentLink.getUrl());
                        if (parentPage != null && parentPage.module != null && parentPage.command != null) {
                            request.addValues("module", Collections.singletonList(parentPage.module));
                            request.addValues("command", Collections.singletonList(parentPage.command));
                            request.addValues("url", Collections.singletonList(url.getUrl()));

                            // The reported text joins a non-empty title and subtitle with a space.
                            // Example: title Library and subtitle Hours give "Library Hours"; a
                            // subtitle alone is sent by itself; neither sends no text value.
                            TextView titleView = v.findViewById(R.id.navmenuItemTitle);
                            TextView subtitleView = v.findViewById(R.id.navmenuItemSubtitle);
                            String text = null;
                            if (titleView != null && !titleView.getText().toString().isEmpty()) {
                                text = titleView.getText().toString();
                            }
                            if (subtitleView != null && !subtitleView.getText().toString().isEmpty()) {
                                text = text == null ? subtitleView.getText().toString()
                                        : text + " " + subtitleView.getText().toString();
                            }
                            if (text != null && !text.isEmpty()) {
                                request.addValues("text", Collections.singletonList(text));
                            }
                            request.addValues("area", Collections.singletonList("navmenu"));
                            request.enqueue();
                        }
                    }
                }
            }
        }
    }

    /**
     * Looks first at content_frame, then scans every fragment the manager holds and returns the
     * first attached WebViewFragment. The page bridge, back handling, the loader and toolbar
     * updates all reach the page through this result.
     */
    public WebViewFragment getCurrentFragment() {
        FragmentManager fragmentManager = getSupportFragmentManager();
        Fragment fragment = fragmentManager.findFragmentById(R.id.content_frame);
        // Returns null while the splash is shown. Any other fragment in content_frame passing the
        // isInLayout() or isAdded() test is assumed to be a WebViewFragment.
        if (fragment instanceof SplashFragment) {
            return null;

        } else if (fragment != null && (fragment.isInLayout() || fragment.isAdded()) ) {
            return (WebViewFragment) fragment;
        }

        // Fallback used when content_frame is empty or holds a fragment that is neither in the
        // layout nor added.
        for (Fragment f : fragmentManager.getFragments()) {
            if (f instanceof WebViewFragment &&
                    ((f.isInLayout() || f.isAdded()))) {
                return (WebViewFragment)f;
            }
        }
        return null;
    }

    /**
     * A null menu is ignored, so the drawer keeps its previous items and the options menu is not
     * rebuilt.
     */
    @Override
    public void navigationMenuUpdate(Menu menu) {
        if (menu != null) {
            super.navigationMenuUpdate(menu);
            runOnUiThread(menuInvalidator);
        }
    }

    /**
     * Undoes a custom view shown over the page: it empties and hides customViewContainer, shows
     * content_frame again and refreshes the toolbar. An INVISIBLE container also counts as shown.
     * It returns false and does nothing when the container is absent or already GONE.
     */
    public boolean hideCustomView() {
        FrameLayout customFrame = this.findViewById(R.id.customViewContainer);
        if (customFrame != null && customFrame.getVisibility() != View.GONE) {
            customFrame.removeAllViews();
            customFrame.setVisibility(View.GONE);
            this.findViewById(R.id.content_frame).setVisibility(View.VISIBLE);
            updateNavigation();
            return true;
        }
        return false;
    }

    /**
     * Dispatches in a fixed order: request code 30, result code 111, request code 45 without a
     * page, request code 512, then every code other than 21 to its bridge handler, and 21 last.
     * Because result code 111 is checked first, a handler for that request is removed without
     * being called.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);

        // Beyond clearing pendingLogin, only a cancelled result does anything. Any other result
        // code returns at the end of this block.
        if (requestCode == 30) {
            ModuleNavigator.pendingLogin = false;
            if (resultCode == RESULT_CANCELED) {
                if (intent != null && intent.getExtras() != null &&
                        intent.getExtras().containsKey(LoginActivity.TAG)) {
                    // A cancelled result that carries a URL under LoginActivity.TAG recovers to
                    // that URL through loadUrlInternal, which also hides the loader.
                    loadUrlInternal(intent.getExtras().getString(LoginActivity.TAG));
                    intent.getExtras().getString(LoginActivity.TAG);
                    return;
                }
                // this path is taken after login, if the login module was called from a tab
                boolean sentFromTab = toolbar.getTag(R.id.loginLoader) != null;
                // The activity relaunches at the auth-failed URL only when the login came from a
                // tab or the back stack is empty. In any other case, or when no auth-failed URL is
                // stored, the user goes home.
                if (sentFromTab || getSupportFragmentManager().getBackStackEntryCount() == 0) {
                    boolean relaunchMyModule = false;
                    if (!TextUtils.isEmpty(SiteManager.authFailedUrl)) {
                        MutableUrl link = createKgoUrl(SiteManager.authFailedUrl);
                        if (link != null) {
                            relaunchMyModule = true;
                            PageLoader.startPageRequest(this, link);
                            getToolbar().setTag(R.id.loginLoader, null);
                            ModuleNavigator.pendingLogin = false;
                        }
                    }
                    if (relaunchMyModule) {
                        return;
                    }
                }
                ModuleNavigator.goHome(this);
            }
            return;
        }

        if (resultCode == 111) {
            // The result intent is read directly here, so this branch expects a non-null intent.
            // An empty url extra falls through to the later checks.
            String shareUrl = intent.getStringExtra("url");
            if (!TextUtils.isEmpty(shareUrl)) {
                MutableUrl url = createKgoUrl(shareUrl);
                if (url != null) {
                    ModuleNavigator.load(this, url, !"external".equals(url.getType()));
                }
                if (hasActivityCallback(requestCode)) {
                    mActivityCallbacks.remove(requestCode);
                }
                return;
            }
        }

        // When neither an OK nor a cancelled result leaves a current page behind, the user goes
        // home and no bridge handler is consulted.
        if (requestCode == 45 && (resultCode == RESULT_OK || resultCode == RESULT_CANCELED)
                && getCurrentFragment() == null) {
            ModuleNavigator.goHome(this);
            return;
        }

        // Every request code other than 21 and 512 ends here. Its handler is called and then
        // removed, and a code with no handler is ignored.
        if (requestCode != 21) {
            if (requestCode != 512) {
                if (hasActivityCallback(requestCode)) {
                    mActivityCallbacks.get(requestCode).onResult(resultCode, intent);
                    mActivityCallbacks.remove(requestCode);
                }
                return;
            }

            // result of the camera capture started for a file chooser
            if (resultCode == RESULT_OK) {
                // A URI returned in the result data wins over the one held in
                // WebViewConfigurator.cameraUri.
                Uri resultUri = intent != null && intent.getData() != null ? intent.getData() : WebViewConfigurator.cameraUri;
                if (WebViewConfigurator.fileCallback != null) {
                    WebViewConfigurator.fileCallback.onReceiveValue(new Uri[]{resultUri});
                    // The delivered URI is held only until this result is handled (see below).
                    WebViewConfigurator.pendingUri = resultUri;
                }
            } else {
                Log.w(WebViewConfigurator.LOG_TAG, "user canceled capture");
                if (WebViewConfigurator.fileCallback != null) {
                    // pendingUri is passed when it is set, and otherwise null, which the WebView
                    // file chooser callback treats as no file chosen.
                    if (WebViewConfigurator.pendingUri != null) {
                        WebViewConfigurator.fileCallback.onReceiveValue(new Uri[]{WebViewConfigurator.pendingUri});
                    } else {
                        WebViewConfigurator.fileCallback.onReceiveValue(null);
                    }
                }
            }
            // cameraUri and fileCallback are cleared in both branches, so each file callback
            // receives at most one value from this handler.
            WebViewConfigurator.cameraUri = null;
            WebViewConfigurator.fileCallback = null;
            // A later cancelled chooser must not get this picture back.
            WebViewConfigurator.pendingUri = null;
            return;
        }

        // Request code 21: the target URL is the one stored under the toolbar's content_frame tag,
        // which loadUrlAsync sets. On OK, targets that LoginUtils calls native-browser internal
        // load through LoadUrlTask, and the rest restart LoginActivity in a cleared task. Any
        // other result recovers through loadUrlInternal.
        boolean result = (resultCode == RESULT_OK);
        String targetUrl = (String)toolbar.getTag(R.id.content_frame);
        if (result) {
            MutableUrl targetLink = createKgoUrl(targetUrl);
            if (LoginUtils.isNativeBrowserInternal(targetLink)) {
                new LoadUrlTask(targetUrl).execute(this);
            } else {
                Intent loginIntent = new Intent(this, LoginActivity.class);
                loginIntent.putExtra(LoginActivity.TAG, targetUrl);
                loginIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(loginIntent);
                // The tag is cleared only on this branch. The LoadUrlTask branch leaves it, and a
                // later onResume on a page consumes it and skips its refresh.
                toolbar.setTag(R.id.content_frame, null);
            }
        } else {
            loadUrlInternal(targetUrl);
        }
    }

    /**
     * Each step consumes the press in this order: an open drawer, a showing user menu popup, a
     * visible custom view, a loading page, overlay views inside the web view, a login page, a
     * pending login, a non-reloadable page, a login-launched auth-failed page, then the reloadable
     * page's navigation-group rule. With no current page the activity finishes.
     */
    @Override
    public void onBackPressed() {

        if (drawerLayout.isDrawerOpen(leftDrawer)) {
            drawerLayout.closeDrawer(leftDrawer, true);
            return;
        }
        if (userMenuPopup != null && userMenuPopup.isShowing()) {
            super.onBackPressed();
            return;
        }

        FrameLayout customFrame = this.findViewById(R.id.customViewContainer);
        if (customFrame != null && customFrame.getVisibility() == View.VISIBLE) {
            hideCustomView();
            return;
        }

        WebViewFragment current = getCurrentFragment();
        if (current != null) {
            // Back is swallowed while isLoadingNow reports true, so the stack is not changed in
            // the middle of a load.
            if (isLoadingNow()) {
                return;
            }
            if (mSnackbar.isShown()) {
                mSnackbar.dismiss();
            }

            // close the topmost overlay view shown inside the web view first
            WebView webView = current.webView;
            if (webView != null) {
                // WebViewCheck.INSTANCE filters the web view's child views. Only the last matching
                // child is removed, one per back press.
                List<View> viewStack = SequencesKt.toList(SequencesKt.filter(ViewGroupKt.getChildren(webView),
                        WebViewCheck.INSTANCE));
                if (!viewStack.isEmpty()) {
                    webView.removeView(viewStack.get(viewStack.size() - 1));
                    return;
                }
            }

            // Set before the login and navigation branches below. The loadUrlInternal paths and
            // the navigation-group paths clear it again.
            ModuleNavigator.navigatingBack = true;
            if (current instanceof LoginFragment) {
                Bundle args = current.getArguments();
                if (args != null) {
                    loadUrlInternal(args.getString("url"));
                    return;
                }
            }

            if (ModuleNavigator.pendingLogin) {
                // The web view's original URL for the current page is used as the URL whose login
                // is being abandoned.
                String authFailedUrl = current.webView.getOriginalUrl();
                loadUrlInternal(authFailedUrl);
                return;
            }

            if (!(current instanceof ReloadableFragment)) {
                // The title is blanked before popping and then set from the departed page's web
                // view title when it has one, because current still refers to the page being left.
                toolbar.setTitle("");
                ModuleNavigator.popBack(this);
                if (!TextUtils.isEmpty(current.webView.getTitle()) && getSupportActionBar() != null) {
                    getSupportActionBar().setTitle(current.webView.getTitle());
                }
                return;
            }

            Intent startIntent = getIntent();
            // When the activity was started with a LoginActivity.TAG extra and the current page
            // has the same URL as the auth-failed URL, back finishes the activity.
            if (startIntent.getExtras() != null && startIntent.getExtras().containsKey(LoginActivity.TAG)) {
                MutableLink link = KgoUrlCreator.INSTANCE.create(current.getTag());
                MutableLink calledLink = KgoUrlCreator.INSTANCE.create(SiteManager.authFailedUrl);
                if (link != null && calledLink != null && TextUtils.equals(link.getUrl(), calledLink.getUrl())) {
                    finish();
                    return;
                }
            }

            ReloadableFragment reloadable = (ReloadableFragment)current;
            // A reloadable page whose isUrlValid is true ends the activity on back.
            if (reloadable.isUrlValid()) {
                finish();
                return;
            }

            // currentUrl holds a navigation-group rule. Empty pops one entry, module returns to
            // the module's parent page, none finishes, site goes home, current reworks the back
            // stack, and any other value is a URL to pop to. Null falls through to a plain
            // popBack.
            String navGroup = reloadable.currentUrl;
            if (navGroup != null) {
                if (navGroup.isEmpty()) {
                    ModuleNavigator.popBack(this);
                } else {
                    switch (navGroup) {
                        case "module":
                            Fragment groupHome = getCurrentFragment();
                            if (groupHome instanceof ReloadableFragment) {
                                MutableLink moduleHomeUrl = ModuleNavigator.getModuleParentUrl((ReloadableFragment)groupHome);
                                if (moduleHomeUrl != null) {
                                    FragmentManager fm = getSupportFragmentManager();
                                    // The module home is popped to when a fragment with its URL as
                                    // tag exists, and otherwise navigated to.
                                    if (fm.findFragmentByTag(moduleHomeUrl.getUrl()) != null) {
                                        ModuleNavigator.popTo(this, moduleHomeUrl);
                                        moduleHomeUrl.getUrl();
                                    } else {
                                        ModuleNavigator.navigate(this, moduleHomeUrl);
                                    }
                                } else {
                                    // Going home is skipped while the app is in the background,
                                    // and in that case only the warning is logged.
                                    if (KurogoApplication.isInForeground()) {
                                        ModuleNavigator.goHome(this);
                                    }
                                    Log.w(ModuleNavigator.TAG, "nav group parent not found");
                                }
                            } else {
                                Log.w(ModuleNavigator.TAG, "nav group home not found");
                                if (KurogoApplication.isInForeground()) {
                                    ModuleNavigator.goHome(this);
                                }
                            }
                            break;
                        case "none":
                            finish();
                            break;
                        case "site":
                            ModuleNavigator.goHome(this);
                            break;
                        case "current":
                            try {
                                FragmentManager supportFragmentManager = getSupportFragmentManager();
                                // An empty back stack goes home. With exactly one entry nothing
                                // happens, since the rework below needs at least two.
                                boolean empty = supportFragmentManager.getBackStackEntryCount() < 1;
                                if (empty) {
                                    ModuleNavigator.goHome(this);
                                }

                                if (!empty) {
                                    int fragmentCount = supportFragmentManager.getBackStackEntryCount();
                                    if (fragmentCount >= 2) {
                                        // The candidates are read by back-stack position 0 to 3
                                        // through ModuleNavigator.getBackStackFragment. Position 3
                                        // is read only when the count is at least 3.
                                        WebViewFragment curFragment = getCurrentFragment();
                                        WebViewFragment prevFragment = ModuleNavigator.getBackStackFragment(this, 0);
                                        WebViewFragment secondPrevFragment = ModuleNavigator.getBackStackFragment(this, 1);
                                        WebViewFragment thirdFragment = ModuleNavigator.getBackStackFragment(this, 2);
                                        WebViewFragment thirdPrevFragment = fragmentCount >= 3 ? ModuleNavigator.getBackStackFragment(this, 3) : null;
                                        // when the current page is itself on the back stack, look one entry further down
                                        if (ModuleNavigator.findBackStackId(this, KgoUrlCreator.INSTANCE.create(curFragment.getTag())) == -1) {
                                            // Example: when the current page's tag gives -1, cur
                                            // stays and position 2 becomes the third candidate.
                                            // When it is found, cur, prev and second shift down to
                                            // positions 0, 1 and 2, and the third candidate stays
                                            // at position 3.
                                            thirdPrevFragment = thirdFragment;
                                        } else {
                                            curFragment = prevFragment;
                                            prevFragment = secondPrevFragment;
                                            secondPrevFragment = thirdFragment;
                                        }
                                        // isAtInitialUrl on the current and previous pages decides
                                        // how far to pop. Both true pops to the third candidate,
                                        // both false to the second, and a mix to the previous one,
                                        // each located by its tag's back-stack id.
                                        boolean curEquivalent = ModuleNavigator.isAtInitialUrl(curFragment);
                                        int prevIndex = prevFragment != null ? ModuleNavigator.findBackStackId(this, KgoUrlCreator.INSTANCE.create(prevFragment.getTag())) : -1;
                                        int secondPrevIndex = secondPrevFragment != null ? ModuleNavigator.findBackStackId(this, KgoUrlCreator.INSTANCE.create(secondPrevFragment.getTag())) : -1;
                                        int thirdPrevIndex = -1;
                                        if (thirdPrevFragment != null) {
                                            thirdPrevIndex = ModuleNavigator.findBackStackId(this, KgoUrlCreator.INSTANCE.create(thirdPrevFragment.getTag()));
                                        }
                                        if (prevFragment != null) {
                                            boolean prevEquivalent = ModuleNavigator.isAtInitialUrl(prevFragment);
                                            if (curEquivalent && prevEquivalent) {
                                                // Both the current and previous pages are
                                                // equivalent, so the back stack is popped down to
                                                // the third entry. The third entry is then rebound
                                                // to its last accessed URL. A missing fragment, a
                                                // negative index or a false result from popBackStackImmediate() throws,
                                                // and the catch below sends the user home.
                                                if (thirdPrevFragment == null || thirdPrevIndex < 0 || !supportFragmentManager.popBackStackImmediate(thirdPrevIndex, 0)) {
                                                    throw new Exception("Third previous fragment is null, or failed to pop backstack.");
                                                }
                                                MutableLink linkToUse = KgoUrlCreator.INSTANCE.create(((ReloadableFragment)thirdPrevFragment).url);
                                                if (linkToUse == null || linkToUse.getUrl() == null) {
                                                    throw new Exception("Last accessed URL is null in third previous fragment.");
                                                }
                                                linkToUse.getUrl();
                                                thirdPrevFragment.bindViewModel(linkToUse);
                                            } else if (!curEquivalent && !prevEquivalent) {
                                                // Flags 0 keep the target entry, which is then
                                                // rebound to its stored url. A null candidate or a
                                                // false pop throws into the catch, and a -1 index
                                                // makes popBackStackImmediate throw as well.
                                                if (secondPrevFragment == null || !supportFragmentManager.popBackStackImmediate(secondPrevIndex, 0)) {
                                                    throw new Exception("Second previous fragment is null, or failed to pop backstack.");
                                                }
                                                MutableLink linkToUse = KgoUrlCreator.INSTANCE.create(((ReloadableFragment)secondPrevFragment).url);
                                                if (linkToUse == null || linkToUse.getUrl() == null) {
                                                    throw new Exception("Last accessed URL is null in second previous fragment.");
                                                }
                                                linkToUse.getUrl();
                                                secondPrevFragment.bindViewModel(linkToUse);
                                            } else if (supportFragmentManager.popBackStackImmediate(prevIndex, 0)) {
                                                prevFragment.bindViewModel(null);
                                            }
                                        }
                                    }
                                }
                            } catch (Exception et) {
                                et.toString();
                                // Any exception in this case, including those thrown above, sends
                                // the user home.
                                ModuleNavigator.goHome(this);
                            }
                            break;
                        default:
                            // Any other rule is itself a URL. navGroup is non-null here, so
                            // createKgoUrl returns a link.
                            MutableUrl navGroupUrl = createKgoUrl(navGroup);
                            // The override flag is set before popTo so the navigator treats this
                            // jump as a navigation group target.
                            ModuleNavigator.navGroupOverride = true;
                            ModuleNavigator.popTo(this, navGroupUrl);
                            break;
                    }
                }
                // Cleared for every non-null rule, including the finish and go-home ones.
                ModuleNavigator.navigatingBack = false;
                return;
            }

            // A reloadable page with a null rule pops one entry.
            ModuleNavigator.popBack(this);
            ModuleNavigator.navigatingBack = false;
            return;
        }
        // Reached only without a current web view fragment, for example while the splash is in
        // content_frame.
        finish();
    }

    /**
     * Builds the snackbar and registers the menu listener first. Then, only when connected, it
     * seeds the navbar image and theme and picks the first page: a link parsed from the intent, a
     * notification URL, a url extra with a current navigation parent rewritten to site, or the
     * splash.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        final View view = findViewById(R.id.content_frame);

        CharSequence out = view.getResources().getText(R.string.updateScreen);
        mSnackbar = Snackbar.make(view, out, Snackbar.LENGTH_LONG);
        // Menus already known (or arriving before the next hello) reach the drawer too.
        SiteManager.addMenuListener(this);

        final boolean isConnected = KurogoApplication.instance.isConnected();
        // Offline, nothing further is set up or loaded. content_frame then stays empty, which
        // onResume treats like the splash and can answer with the launch network error.
        if (!isConnected) return;

        ImageStateHolder.INSTANCE.getUrlLiveData().setValue(SiteManager.getNavbarImageUrl());
        ImageStateHolder.INSTANCE.getStateLiveData().setValue(SiteManager.getSiteTheme());

        Intent intent = getIntent();

        // check if the activity was launched with a url in its intent
        MutableLink link = KgoUrlCreator.INSTANCE.fromIntent(intent);

        Bundle extras = intent.getExtras();
        // A link parsed from the launch intent wins over every extra. Its URL is also written into
        // the bundle returned by getExtras.
        if (link != null) {
            if (extras != null) {
                extras.putString("url", link.getUrl());
            }
            ModuleNavigator.load(this, link, !link.isType("external"));
            return;
        }
        // this.extras is the inherited field, separate from the local extras above. When it is
        // null, the splash decides which page to show.
        if (this.extras == null) {
            ModuleNavigator.showSplash(this, true);
        } else {
            // The site is reset before any page is chosen, and the theme listener is registered so
            // theme changes reach this activity.
            SiteManager.resetSite();
            SiteTheme.addListener(this);

            String notificationUrl = this.extras.getString(NotificationActivity.TAG);
            if (!TextUtils.isEmpty(notificationUrl)) {
                // Loaded here, so onResume must not load the same notification again.
                intent.removeExtra("STATE");
                MutableLink notifLink = KgoUrlCreator.INSTANCE.create(notificationUrl);
                if (notifLink != null) {
                    ModuleNavigator.load(this, notifLink, !"external".equals(notifLink.getType()));
                }

            } else {
                refreshOnResume = false;

                String url = this.extras.getString("url");
                if (!TextUtils.isEmpty(url)) {
                    MutableLink replacementUrl = KgoUrlCreator.INSTANCE.create(url);
                    if (replacementUrl != null) {
                        MutableUrl kgoUrl = (MutableUrl) replacementUrl;
                        // a restored "current" navigation parent is replaced by "site"
                        if (kgoUrl.hasParam("_kgourl_navigationparent")
                                && "current".equals(kgoUrl.getParam("_kgourl_navigationparent"))) {
                            // The query is rebuilt without the old parameter, and the site value
                            // is appended at the end. Example:
                            // ?id=5&_kgourl_navigationparent=current becomes
                            // ?id=5&_kgourl_navigationparent=site. A parameter repeated in the
                            // query keeps only its first value. If the rebuilt link has no Uri,
                            // the original link is kept and the log sink is told.
                            Uri uri = kgoUrl == null ? null : kgoUrl.getUri();
                            Uri.Builder builder;
                            MutableUrl replaced;
                            if (uri != null && (builder = uri.buildUpon()) != null) {
                                builder.clearQuery();
                                for (String name : uri.getQueryParameterNames()) {
                                    if ("_kgourl_navigationparent".equals(name)) {
                                        continue;
                                    }
                                    builder.appendQueryParameter(name, uri.getQueryParameter(name));
                                }
                                builder.appendQueryParameter("_kgourl_navigationparent", "site");
                                replaced = createKgoUrl(builder.build().toString());
                            } else {
                                replaced = null;
                            }
                            if (replaced == null || replaced.getUri() == null) {
                                if (LogKtKt.getLogSink() != null) {
                                    LogKtKt.getLogSink().invoke(kgoUrl, "KgoUrl was not in a valid state before attempting to replace param", null);
                                }
                                replaced = kgoUrl;
                            }
                            replacementUrl = replaced;
                        }
                    }
                    if (replacementUrl != null && !ModuleNavigator.handleSpecialUrl(this, replacementUrl)) {
                        // The module loading indicator is shown only for URLs that
                        // handleSpecialUrl did not consume.
                        findViewById(R.id.module_loading_indicator).setVisibility(View.VISIBLE);
                        MutableUrl replacementKgoUrl = (MutableUrl) replacementUrl;
                        ModuleNavigator.load(this, replacementUrl, !"external".equals(replacementKgoUrl.getType()));
                        Log.w(TAG, "module activity set Fragment: "+ replacementKgoUrl.getUrl());
                    }
                    // Returns whenever a non-empty url extra was present, even if nothing ended up
                    // loaded.
                    return;
                }

                Log.w(TAG, "no intent param extra");

                if (extras != null) {
                    for (String key : extras.keySet()) {
                        Object o = extras.get(key);
                        if (o != null) {
                            o.toString();
                        }
                    }
                }

                // go to splash screen, it takes care of going to some page
                ModuleNavigator.showSplash(this, true);
            }
        }
    }

    /**
     * Drops all pending bridge handlers, so later hasActivityCallback calls on this instance
     * return false.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        mActivityCallbacks = null;
    }

    /**
     * Loads nothing itself. It merges the new URL into the current intent's extras and sets
     * refreshOnResume, so onResume does the load. An intent with neither extras nor a link is
     * ignored; with no extras but a link, only url is added.
     */
    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        Bundle extras = intent.getExtras();
        MutableLink link = KgoUrlCreator.INSTANCE.fromIntent(intent);
        if (extras == null || extras.isEmpty()) {
            if (link != null) {
                getIntent().putExtra("url", link.getAbsoluteUrl());
            } else {
                return;
            }
        } else {
            if (link != null) {
                extras.putString("url", link.getAbsoluteUrl());
            }

            getIntent().putExtras(extras);
            Fragment fragment = getCurrentFragment();

            // The bottom loader is shown at once when a page is already up and a url is on its
            // way.
            if (extras.containsKey("url") && fragment != null) {
                showBottomLoader();
            }
        }

        refreshOnResume = true;
    }

    @Override
    public void onPause() {
        super.onPause();
        WebViewFragment current = getCurrentFragment();
        dismissDialogs();
        if (current != null) {
            current.onPause();
        }
        LocalBroadcastManager bm = LocalBroadcastManager.getInstance(this);
        // The page-update receiver is unregistered on each pause, and onResume registers it again
        // on its normal path.
        bm.unregisterReceiver(intentReceiver);
    }

    /**
     * Order matters. A notification STATE is consumed first and returns after loading, before the
     * receiver is registered. Next, a LoginActivity extra or a refresh tag only resumes the web
     * view. The splash case handles offline launches and hello retries. A normal page reloads the
     * url extra when refreshOnResume is set.
     */
    @Override
    public void onResume() {
        super.onResume();

        hideBottomLoader();

        // a notification delivered while paused carries its url in the intent
        Intent intent = getIntent();
        if (intent != null) {
            Bundle extras = getIntent().getExtras();
            if (extras != null && extras.containsKey("STATE")) {
                String state = extras.getString("STATE");
                if (state != null && !state.isEmpty()) {
                    // we need to clear this data to ensure we don't catch it again
                    intent.removeExtra("STATE");
                    intent.removeExtra("url");
                    setIntent(intent);

                    if (state.equals("STATE_NOTIFICATION_RECEIVED")) {
                        String url = extras.getString("url");
                        MutableUrl link = createKgoUrl(url);
                        if (link != null) {
                            Log.w(TAG, "new intent url: "+ link.getUrl());
                            ModuleNavigator.load(this, link, !"external".equals(link.getType()));
                        }
                        return;
                    }
                }
            }
        }

        LocalBroadcastManager bm = LocalBroadcastManager.getInstance(this);
        IntentFilter mFilter = new IntentFilter(KurogoInterceptor.PAGE_UPDATED);
        bm.registerReceiver(intentReceiver, mFilter);

        Fragment f = getSupportFragmentManager().findFragmentById(R.id.content_frame);
        // A null content_frame fragment counts as the splash too.
        final boolean splashShowing = (f == null) || SplashFragment.TAG.equals(f.getTag());

        if ((intent != null && intent.getExtras() != null && intent.getExtras().containsKey(LoginActivity.TAG)) ||
                toolbar.getTag(R.string.refresh) != null) {

            Log.w(TAG, "onResume has extra, has tag, do not refresh after return");
            if (!splashShowing) {
                WebViewFragment fragment = (WebViewFragment)f;
                if (fragment.webView != null) {
                    fragment.webView.resumeTimers();
                    fragment.webView.onResume();
                }
            }

        } else if (splashShowing) {
            if (getSupportActionBar() != null) {
                getSupportActionBar().hide();
            }

            // With the splash up, being offline shows the launch network error. Otherwise the
            // splash is shown again only when HelloRequest.retryNeeded is set.
            if (!KurogoApplication.instance.isConnected()) {
                NetworkAlertActivity.networkErrorAtLaunch(this);
                Log.e(TAG, "no network");

            } else if (HelloRequest.retryNeeded) {
                ModuleNavigator.showSplash(this, true);
            }

        } else {

            // The page fragment's onResume is called directly before the toolbar tags are checked.
            f.onResume();
            boolean targetUrlFragmentTagExists = toolbar.getTag(R.id.content_frame) != null;
            // A pending target URL tag is consumed here and cancels this resume's refresh, even
            // when refreshOnResume was set.
            if (targetUrlFragmentTagExists) {
                toolbar.setTag(R.id.content_frame, null);
                refreshOnResume = false;
                Log.w(TAG, "reset tag to null");
                return;
            }

            if (refreshOnResume) {
                refreshOnResume = false;
                if (ModuleNavigator.pendingLogin) {
                    ModuleNavigator.pendingLogin = false;
                }
                // Also refreshes extras from the current intent as a side effect.
                if (intent != null && (this.extras = intent.getExtras()).containsKey("url")) {
                    if (getSupportActionBar() != null) {
                        getSupportActionBar().hide();
                    }

                    String url = this.extras.getString("url", null);
                    MutableUrl link = createKgoUrl(url);
                    if (link != null) {
                        Log.w(TAG, "new intent url: "+ link.getUrl());
                        ModuleNavigator.load(this, link, !"external".equals(link.getType()));
                    }
                }
            }
        }
    }

    /**
     * Called after a custom view closes, to refresh the toolbar for whichever page is now current.
     */
    public void updateNavigation() {
        updateToolbarForFragment(getCurrentFragment());
    }

    /**
     * Resets the action bar when there is no page or the splash is shown. Otherwise it applies the
     * theme's title color and, once both a navigation menu and the ready flag exist, clears or
     * updates the title on the UI thread.
     */
    public void updateToolbarForFragment(WebViewFragment fragment) {
        if (fragment == null ||
                SplashFragment.TAG.equals(fragment.getTag())) {
            runOnUiThread(new ActionBarResetTask(this));
            return;
        }

        SiteTheme theme = SiteManager.getSiteTheme();
        if (theme != null) {
            toolbar.setTitleTextColor(theme.navbarTextColor);
        }

        Menu m = SiteManager.getNavigationMenu();
        // Without a menu and a hello answer (module list) the update is deferred by setting
        // menuPending.
        if (m != null && KurogoApplication.readyFlag) {
            boolean performClear = false;
            if (fragment instanceof ReloadableFragment) {
                Fragment currentFragment = getCurrentFragment();
                boolean homeHasNavigation = Boolean.valueOf(SiteManager.getSiteHomeHasNavigation()).booleanValue();
                if (currentFragment instanceof ReloadableFragment) {
                    boolean pageRedirect = ((ReloadableFragment)currentFragment).isUrlValid();
                    // The title is cleared only when the site home has no navigation and the page
                    // needs a reload.
                    performClear = (!homeHasNavigation && pageRedirect);
                }
                // Example: a site home without navigation, and both the current fragment and the
                // one passed in reporting isUrlValid true, clears the title instead of updating
                // it.
                if (performClear && ((ReloadableFragment)fragment).isUrlValid()) {
                    runOnUiThread(new TitleClearTask(this));
                    return;
                }
            }

            runOnUiThread(new TitleUpdateTask(this, fragment));
            return;
        }
        menuPending = true;
    }

    /**
     * Closes the drawer with animation and navigates to the search link.
     */
    @Override
    public void runSearch(MutableLink search) {
        drawerLayout.closeDrawer(leftDrawer, true);
        ModuleNavigator.navigate(this, search);
    }

    /**
     * Stores the URL under the toolbar's content_frame tag before posting the load.
     * onActivityResult for request code 21 and onResume both read that tag.
     */
    public void loadUrlAsync(String url, boolean resetActivity) {
        toolbar.setTag(R.id.content_frame, url);
        new LoadUrlTask(resetActivity, url).execute(this);
    }

    /**
     * The splash goes up first, then the site is reset, then onSiteSwitched rebuilds the menus and
     * theme for the new site.
     */
    public void resetActivity() {

        ModuleNavigator.showSplash(this, true);
        SiteManager.resetSite();
        onSiteSwitched();
    }

    /**
     * Called with the splash up once the site has changed (reset, or switched by the navigator):
     * drops the old site's menu parts, re-applies the theme and rebuilds the menus.
     */
    public void onSiteSwitched() {
        findViewById(R.id.anchor).setTag(null);
        drawerLayout.setTag(R.id.drawer_layout, null);

        // The footer and the search header are removed and their fields nulled. A header count
        // above one is taken to mean the search header is present.
        if (leftDrawerList.getFooterViewsCount() > 0 ) {
            leftDrawerList.removeFooterView(footerView);
            footerView = null;
        }
        if (leftDrawerList.getHeaderViewsCount() > 1) {
            leftDrawerList.removeHeaderView(searchView);
            searchView = null;
        }

        hideBottomLoader();

        SiteTheme.addListener(this);
        if (SiteManager.getSiteTheme() != null) {
            applyTheme(SiteManager.getSiteTheme());
        }

        navigationMenuUpdate(SiteManager.getNavigationMenu());
        userMenuUpdate(SiteManager.getUserMenu());
        onConfigurationChanged(getResources().getConfiguration());
        drawerToggle.syncState();
    }

    public void setLoadingIndicator(boolean isLoading) {
        WebViewFragment current = getCurrentFragment();
        // Has no effect without a current page that is added.
        if (current != null && current.isAdded()) {
            if (isLoading) {
                showBottomLoader();
            } else {
                hideBottomLoader();
            }
        }
    }

    @Override
    public void userMenuUpdate(Menu menu) {
        if (menu != null) {
            super.userMenuUpdate(menu);
            runOnUiThread(menuInvalidator);
        }
    }

    public void startActivityWithCallback(Intent intent, BridgeHandler callback, int requestCode) {
        if (mActivityCallbacks == null) {
            mActivityCallbacks = new SparseArray<BridgeHandler>();
        }
        // Any handler already stored under the same request code is replaced.
        mActivityCallbacks.put(requestCode, callback);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);

        // Request code 0 starts without waiting for a result, so a handler stored under 0 is never
        // called from onActivityResult and stays until onDestroy.
        if (requestCode == 0) {
            startActivity(intent);

        } else {
            startActivityForResult(intent, requestCode);
        }
    }

    // Builds a KgoUrl from a string; fails until KgoUrlCreator has been initialised.
    private static MutableUrl createKgoUrl(String url) {
        // The init check comes first, so even a null url throws until both the app URL and the
        // base URL are set in KgoUrlCreator.
        if (KgoUrlCreator.getAppUrl == null || KgoUrlCreator.getBaseUrl == null) {
            throw sneakyThrow(new Exception("KgoUrlCreator.init() must be called before calling create()"));
        }
        if (url == null) {
            return null;
        }
        return new MutableUrl(url, KgoUrlCreator.getAppUrl, KgoUrlCreator.getBaseUrl);
    }

    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast is unchecked and erased, so the original exception is thrown unchanged. The
        // RuntimeException return type only lets callers write throw sneakyThrow(...).
        throw (T) thrown;
    }

    /**
     * Does no work off the UI thread. It only posts a LoginUrlRunnable, which gets this task with
     * its refresh flag and url. The one-argument constructor always sets refresh to true.
     */
    public static class LoadUrlTask extends AsyncTask<ModuleActivity, Void, Void> {
        public final boolean refresh;
        public String url;

        public LoadUrlTask(String url) {
            refresh = true;
            this.url = url;
        }

        public LoadUrlTask(boolean resetActivity, String url) {
            refresh = resetActivity;
            this.url = url;
        }

        @Override
        public Void doInBackground(ModuleActivity ... params) {
            // Only the first activity passed to execute is used.
            if (params != null) {
                ModuleActivity activity = params[0];
                activity.runOnUiThread(new LoginUrlRunnable(this, activity));
            }
            return null;
        }
    }

}
