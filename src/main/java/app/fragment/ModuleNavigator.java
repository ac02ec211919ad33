/*
 * Decides where each app link goes and drives the module activity's fragment back stack. navigate
 * and load first pass a link through handleSpecialUrl, which sends site switches, contacts, native
 * apps, login, intent, download, external http and deep-link routes away from the current page;
 * whatever remains becomes a PageLoader page request. login, showLogin and showBiometricChallenge
 * choose between an in-app login page, a biometric prompt and a separate login activity.
 * switchSite and resetApp rebuild state held in SiteManager and AppPrefs before reloading.
 * popBack, popTo and goHome move through back stack entries whose names are page urls, and the
 * static volatile flags plus the SiteManager, AppPrefs and KgoUrlCreator statics are the state
 * these calls share.
 */
package app.fragment;

import android.app.Activity;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.MimeTypeMap;
import android.webkit.WebView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import edu.mbl.m.R;

import kotlin.collections.CollectionsKt;
import kotlin.coroutines.EmptyCoroutineContext;
import kotlinx.coroutines.BuildersKt;
import kotlinx.coroutines.CoroutineStart;
import kotlinx.coroutines.GlobalScope;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

import app.browser.LoginFragment;
import app.browser.OptInDialog;
import app.browser.ReloadableFragment;
import app.browser.SplashFragment;
import app.browser.WebViewFragment;
import app.config.AppPrefs;
import app.config.DeepLinkRouter;
import app.config.LoginReturn;
import app.cookies.CookieManagerCookieJarAdapter;
import app.links.MutableLink;
import app.links.MutableUrl;
import app.links.UrlParts;
import app.links.KgoUrlCreator;
import app.login.ShowAction;
import app.page.headers.PageHeaders;
import app.login.BiometricAuthenticationChallengeUi;
import app.module.ComponentEntry;
import app.module.ModuleMenuItem;
import app.auth.DeviceRegistrationRequest;
import app.auth.HelloTask;
import app.auth.SitesRequest;
import app.location.theme.SiteManager;
import app.util.DialogUtils;
import app.util.ExternalAppLauncher;
import app.util.FileDownloadTask;
import app.util.LoginUtils;
import app.util.VersionUtils;
import app.util.UrlUtils;
import welbemex.kurogo.webview.KgouiWebView;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import welbemex.kurogo.activity.LoginActivity;
import welbemex.kurogo.activity.ModuleActivity;
import welbemex.kurogo.activity.TabLoginActivity;
import welbemex.kurogo.application.KurogoApplication;

import org.json.JSONObject;

/**
 * Routes links, starts login and site switch flows, and manages the fragment back stack.
 */
public class ModuleNavigator {

    /**
     * Log tag for most messages here; the root-server messages in switchSite use
     * SiteManager.logTag instead.
     */
    public static final String TAG = "m";

    /** Global navigation flags. */
    public static volatile boolean suppressLoader = false;
    /**
     * Read by load: while true, no loader is shown before a page request starts. Being volatile, a
     * write made on one thread is seen by reads on any other thread.
     */
    public static volatile boolean pendingLogin   = false;
    /**
     * restart sets this back to false just before it finishes the old activity.
     */
    public static volatile boolean relaunching    = false;
    public static volatile boolean exitRequested  = false;
    public static volatile boolean navigatingBack = false;
    public static volatile boolean navGroupOverride = false;

    /**
     * Chooses where a login url opens. When LoginUtils treats it as internal, a loader is shown
     * and the biometric challenge runs if global prefs hold an opt-in for the url's authority;
     * otherwise the login page is loaded into the activity's fragments. Any other login url starts
     * TabLoginActivity with a prepared login url.
     */
    public static void showLogin(ModuleActivity activity, MutableLink url) {
        if (LoginUtils.isNativeBrowserInternal(url)) {
            WebViewFragment fragment = activity.getCurrentFragment();
            activity.runOnUiThread(new ShowLoaderTask(fragment, activity));
            // Both must hold: the authority param is non-empty and an opt-in key for that
            // authority exists. An empty authority always takes the page-load path.
            if (!TextUtils.isEmpty(url.getParam("_kgologin_authority"))
                    && AppPrefs.getGlobalPrefs().contains(OptInDialog.prefKeyFor(url.getParam("_kgologin_authority")))) {
                showBiometricChallenge(activity, url);
            } else {
                FragmentManager fragmentManager = activity.getSupportFragmentManager();
                activity.runOnUiThread(new LoadPageTask(activity, url, fragmentManager));
            }
        } else {
            Intent intent = new Intent(activity, TabLoginActivity.class);
            intent.putExtra(LoginActivity.TAG, LoginUtils.prepareLoginUrl(activity, url));
            // Clears the task so the login activity starts without the module pages beneath it.
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            // The login result comes back to this activity under request code 30.
            activity.startActivityForResult(intent, 30);
        }
    }

    public static boolean isDeviceSecure(Context context) {
        // The string is the keyguard service name, so the cast to KeyguardManager holds; the
        // result is true when a PIN, pattern or password secures the lock screen, or a SIM card is
        // locked.
        return ((KeyguardManager) context.getSystemService("keyguard")).isKeyguardSecure();
    }

    /** Whether the web fragment's back url is the page it was opened with. */
    public static boolean isAtInitialUrl(WebViewFragment fragment) {
        // Compares the fragment's url with its overrideUrl. Any fragment that is not a
        // ReloadableFragment, or a url that KgoUrlCreator cannot create, gives false.
        if (fragment instanceof ReloadableFragment) {
            ReloadableFragment webViewFragment = (ReloadableFragment) fragment;
            MutableLink initialUrl = KgoUrlCreator.INSTANCE.create(webViewFragment.url);
            MutableLink backUrl = KgoUrlCreator.INSTANCE.create(webViewFragment.overrideUrl);
            if (initialUrl != null && backUrl != null) {
                // Assumes KgoUrlCreator returns MutableUrl. Any other type throws
                // ClassCastException here.
                MutableUrl defaultBackUrl = (MutableUrl) backUrl;
                // A back url labelled current, in any letter case, counts as the initial page
                // without comparing any url parts.
                if ("current".equalsIgnoreCase(defaultBackUrl.getLabel())) {
                    return true;
                }
                // The boolean flags of criteria decide whether the query and the #fragment take
                // part in the comparison below; scheme, host and path are always compared.
                UrlParts.Criteria criteria =
                        new UrlParts.Criteria(UrlParts.Criteria.UrlType.EXTERNAL, true, false);
                Uri initialUri = UrlParts.INSTANCE.toUri(initialUrl, criteria);
                Uri backUri = UrlParts.INSTANCE.toUri(backUrl, criteria);
                UrlParts.CriteriaResult result;
                // If either url cannot become a Uri, the result is a Mismatch and the method
                // returns false.
                if (initialUri != null && backUri != null) {
                    boolean schemeMatches = Objects.equals(initialUri.getScheme(), backUri.getScheme());
                    boolean hostMatches = Objects.equals(initialUri.getHost(), backUri.getHost());
                    boolean pathMatches = Objects.equals(initialUri.getPath(), backUri.getPath());
                    boolean queryMatches;
                    if (criteria.isIncludeQuery()) {
                        queryMatches = Objects.equals(UrlParts.INSTANCE.getQueryParameterMap(initialUri),
                                UrlParts.INSTANCE.getQueryParameterMap(backUri));
                    } else {
                        queryMatches = true;
                    }
                    boolean fragmentMatches;
                    if (criteria.isIncludeFragment()) {
                        fragmentMatches = Objects.equals(initialUri.getFragment(), backUri.getFragment());
                    } else {
                        fragmentMatches = true;
                    }
                    result = schemeMatches && hostMatches && pathMatches && queryMatches && fragmentMatches
                            ? UrlParts.CriteriaResult.Match.INSTANCE
                            : new UrlParts.CriteriaResult.Mismatch(criteria, false, !schemeMatches, !hostMatches,
                                    !pathMatches, !queryMatches, !fragmentMatches);
                } else {
                    result = new UrlParts.CriteriaResult.Mismatch(criteria, true, false, false, false, false, false);
                }
                return result instanceof UrlParts.CriteriaResult.Match;
            }
        }
        return false;
    }

    /**
     * Walks the back stack from the top down, looking for an entry whose name equals url.getUrl(),
     * and returns that entry's id, or -1. The loop stops before index 0, so the bottom entry is
     * never returned. With 3 entries it checks indexes 2 and 1 only.
     */
    public static int findBackStackId(ModuleActivity activity, MutableLink url) {
        FragmentManager fragmentManager = activity.getSupportFragmentManager();
        for (int index = fragmentManager.getBackStackEntryCount() - 1; index > 0; index--) {
            FragmentManager.BackStackEntry entry = fragmentManager.getBackStackEntryAt(index);
            if (entry.getName() != null && entry.getName().equals(url.getUrl())) {
                return entry.getId();
            }
        }
        return -1;
    }

    /** Returns the fragment {@code depth} entries below the top of the back stack. */
    public static WebViewFragment getBackStackFragment(ModuleActivity activity, int depth) {
        FragmentManager fragmentManager = activity.getSupportFragmentManager();
        int entryCount = fragmentManager.getBackStackEntryCount();
        // Depth 0 is the top entry. With 3 entries, depth 0 reads index 2 and depth 2 reads index
        // 0; depth 3 fails the check and returns null.
        int position = depth + 1;
        if (entryCount >= position) {
            FragmentManager.BackStackEntry entry = fragmentManager.getBackStackEntryAt(entryCount - position);
            // Entry names double as fragment tags. An unnamed entry gives null, and the cast
            // requires the tagged fragment to be a WebViewFragment.
            if (!TextUtils.isEmpty(entry.getName())) {
                return (WebViewFragment) fragmentManager.findFragmentByTag(entry.getName());
            }
        }
        return null;
    }

    /**
     * Finds a url's parent page from its label. current, none and module mean no parent, site
     * means the site home, and any other label is a URL-encoded parent url. With no label, the
     * _kgologin_referer_url param gives the parent. Returns null when nothing applies or decoding
     * fails.
     */
    public static MutableLink getParentUrl(MutableLink url) {
        if (!TextUtils.isEmpty(url.getLabel())) {
            String navParent = url.getLabel();
            if ("current".equals(navParent) || "none".equals(navParent) || "module".equals(navParent)) {
                return null;
            }
            if ("site".equals(navParent)) {
                return createUrl(SiteManager.homeUrl);
            }
            try {
                String decodedParent = URLDecoder.decode(url.getLabel(), "utf-8");
                return createUrl(decodedParent);
            } catch (UnsupportedEncodingException | IllegalArgumentException ex) {
                ex.printStackTrace();
                Log.e(TAG, "error with Nav parent decoding for Auth API " + ex.getMessage());
            }
        } else if (url.hasParam("_kgologin_referer_url")) {
            String refererUrl = LoginUtils.getDecodedParam(url, "_kgologin_referer_url");
            return createUrl(refererUrl);
        }
        return null;
    }

    public static MutableLink getModuleParentUrl(ReloadableFragment fragment) {
        PageHeaders module = fragment.pageOptions;
        MutableLink parentUrl = null;
        // Returns null when the fragment has no page headers, no module id (header
        // X-Kurogo-Page-Module) or no site base url. Otherwise it is the module's home page,
        // <base url>/<module id>/.
        if (module != null && !TextUtils.isEmpty(fragment.pageOptions.module)) {
            String parentId = fragment.pageOptions.module;
            if (SiteManager.baseUrl != null) {
                parentUrl = createUrl(SiteManager.baseUrl + "/" + parentId + "/");
            }
        }
        return parentUrl;
    }

    public static void openDocument(ModuleActivity activity, MutableLink url, String mimeType) {
        // Calendar files go to FileDownloadTask.downloadUrl and document types to a new
        // FileDownloadTask. Any other type, null included, is ignored.
        if ("text/calendar".equals(mimeType)) {
            FileDownloadTask.downloadUrl(activity, url.getUrl());
        } else if (isDocumentMimeType(mimeType)) {
            new FileDownloadTask(url.getUrl(), activity).execute();
        }
    }

    /** Handles urls that are not loaded in the current page; returns whether the url was consumed. */
    public static boolean handleSpecialUrl(ModuleActivity activity, MutableLink url) {
        boolean handled = false;
        // The url kinds are tested in a fixed order and only the first matching branch runs. A url
        // that is both a site switch and a login is therefore treated only as a site switch.
        if (url.isSiteSwitch()) {
            // A site switch of type app resets the app and one of type site switches site. Any
            // other type does neither, yet still counts as handled.
            if ("app".equals(url.getType())) {
                resetApp(activity, url);
            } else if ("site".equals(url.getType())) {
                switchSite(activity, url);
            }
            handled = true;
        } else if (url.isContact()) {
            ExternalAppLauncher.openUri(activity, url.getUrl());
            handled = true;
        } else if (url.isNativeApp()) {
            handled = openNativeApp(activity, url);
        } else if (url.isLogin()) {
            // A login url may be a login return and also carry a login action. In that case both
            // run, the return handling first, and handled ends true.
            if (url.getOriginalUrl() != null && url.getOriginalUrl().startsWith(LoginReturn.LOGIN_RETURN_URL)) {
                LoginFragment.handleLoginReturn(activity, url.getUrl());
                handled = true;
            }
            if (LoginUtils.hasLoginAction(url)) {
                login(activity, url);
                handled = true;
            }
        } else if (url.isIntent()) {
            String intentUri = url.getUrl();
            try {
                // A parse error or a failure to start the activity is swallowed by the catch
                // below, and the url still counts as handled.
                Intent intent = Intent.parseUri(intentUri, Intent.URI_INTENT_SCHEME);
                // The intent is narrowed before launch: it gains the BROWSABLE category, loses any
                // explicit component and selector, and has every URI grant flag cleared.
                // Resolution then picks only browsable activities, and the launch hands over no
                // URI access.
                intent.addCategory(Intent.CATEGORY_BROWSABLE);
                intent.setComponent(null);
                intent.setSelector(null);
                intent.setFlags(intent.getFlags() & ~(Intent.FLAG_GRANT_READ_URI_PERMISSION
                        | Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                        | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION
                        | Intent.FLAG_GRANT_PREFIX_URI_PERMISSION));
                PackageManager packageManager = activity.getPackageManager();
                // resolveActivity returns null when no installed activity accepts the intent,
                // which leads to the fallbacks below.
                if (intent.resolveActivity(packageManager) != null) {
                    ExternalAppLauncher.resolveAndStart(activity, intent, packageManager);
                } else {
                    String packageName = intent.getPackage();
                    if (packageName != null && !packageName.isEmpty()) {
                        // The target app is missing: open its store page instead
                        Uri storeUri = Uri.parse("market://details?id=" + packageName).normalizeScheme();
                        activity.startActivity(new Intent("android.intent.action.VIEW", storeUri));
                    } else {
                        // With no package named, the raw intent uri is opened instead, after
                        // normalizeScheme lowercases its scheme.
                        Uri uri = Uri.parse(intentUri);
                        if (uri != null) {
                            ExternalAppLauncher.openUri(activity, uri.normalizeScheme().toString());
                        }
                    }
                }
            } catch (Exception ex) {
                // the intent could not be started
            }
            handled = true;
        } else if (url.isDownload()) {
            // A download is consumed only while a web page fragment is showing. Otherwise it falls
            // through as unhandled.
            if (activity != null && activity.getCurrentFragment() instanceof WebViewFragment) {
                new FileDownloadTask(url.getUrl(), activity).execute();
                activity.hideBottomLoader();
                handled = true;
            }
        } else if (("http".equals(url.getScheme()) || "https".equals(url.getScheme()))) {
            // Every break httpUrl leaves the block. handled stays false where the url should load
            // in the app, and is true where it was set just before the break.
            httpUrl:
            {
                if (url.hasParam("_kgourl_nativebrowser")) {
                    String nativeBrowser = url.getParam("_kgourl_nativebrowser");
                    // external_embedded opens an EmbeddedBrowser. external_app tries the native
                    // app, then the browser. internal and internal_page keep the url in the app.
                    // Any other value goes on to the file-type check.
                    switch (nativeBrowser) {
                        case "external_embedded":
                            new EmbeddedBrowser(activity, url.getUrl());
                            handled = true;
                            break httpUrl;
                        case "external_app":
                            // The native app is tried only when a _kgourl_nativeappreference param
                            // exists. If that param is absent or the launch fails, the url opens
                            // externally.
                            if (!url.hasParam("_kgourl_nativeappreference") || !openNativeApp(activity, url)) {
                                ExternalAppLauncher.openUri(activity, url.getUrl());
                            }
                            handled = true;
                            break httpUrl;
                        case "internal":
                        case "internal_page":
                            break httpUrl;
                        default:
                            break;
                    }
                }
                // When _kgourl_externalbrowser is 1, the file-type check is skipped and the url
                // always opens externally.
                if (!"1".equals(url.getParam("_kgourl_externalbrowser"))) {
                    // Files whose type the web view does not display go to the browser
                    String fileUrl = url.getUrl();
                    MimeTypeMap mimeTypeMap = MimeTypeMap.getSingleton();
                    String extension = MimeTypeMap.getFileExtensionFromUrl(fileUrl);
                    String mimeType;
                    // Example: for /files/report.pdf, the extension pdf maps to application/pdf,
                    // so the url opens in the browser unless TEXT_MIME_TYPES lists that type. The
                    // type is lowercased before the lookup, so the set is matched in lowercase.
                    boolean externalFile = !TextUtils.isEmpty(extension)
                            && !TextUtils.isEmpty(mimeType = mimeTypeMap.getMimeTypeFromExtension(extension))
                            && !UrlUtils.TEXT_MIME_TYPES.contains(mimeType.toLowerCase());
                    // A url with no extension, or with no known mime type, or whose type is in
                    // TEXT_MIME_TYPES, stays in the app.
                    if (!externalFile) {
                        break httpUrl;
                    }
                }
                ExternalAppLauncher.openUri(activity, url.getUrl());
                handled = true;
            }
        } else {
            // Only urls that match none of the kinds above reach the deep link router. A route
            // that is not a ModuleMenuItem (an activity route) leaves the url unhandled.
            ComponentEntry route = DeepLinkRouter.routeFromRequest(url);
            ModuleMenuItem activityRoute;
            if (route instanceof ModuleMenuItem) {
                activityRoute = (ModuleMenuItem) route;
            } else {
                activityRoute = null;
            }
            // The route's extras are copied first and originalKgoUrl is added after them, so a
            // route extra of that name is overwritten.
            if (activityRoute != null) {
                Intent intent = new Intent(activity, activityRoute.activityClass);
                Bundle extras = activityRoute.extras;
                if (extras != null) {
                    intent.putExtras(extras);
                }
                intent.putExtra("originalKgoUrl", url.getOriginalUrl());
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                // The routed activity replaces the task, and its result returns under request code
                // 45.
                activity.startActivityForResult(intent, 45);
                handled = true;
            }
        }
        // The loader is hidden for every handled url, including the download branch, which has
        // already hidden it once.
        if (handled && activity != null) {
            activity.hideBottomLoader();
        }
        return handled;
    }

    /** Handles a url by its scheme; returns whether the url was consumed. */
    public static boolean handleScheme(ModuleActivity activity, MutableLink url) {
        // The cast to MutableUrl throws ClassCastException for any other MutableLink type.
        MutableUrl kgoUrl = (MutableUrl) url;
        String scheme = kgoUrl.getScheme();
        boolean handled = false;
        // A null or empty scheme leaves the url unhandled.
        if (scheme != null && !scheme.isEmpty()) {
            switch (scheme) {
                case "webcal":
                    FileDownloadTask.downloadUrl(activity, kgoUrl.getUrl());
                    handled = true;
                    break;
                case "http":
                case "https":
                    // http and https urls are never reported as handled here. When they wrap a
                    // native plugin url, that url is passed to handleSpecialUrl and its result is
                    // ignored.
                    if (kgoUrl.isNativePlugin()) {
                        MutableUrl embeddedUrl = createUrl(kgoUrl.getNativePlugin());
                        if (embeddedUrl != null) {
                            handleSpecialUrl(activity, embeddedUrl);
                        }
                    }
                    break;
                case "kgobridge":
                    // A kgobridge url is consumed only when the current page is a web view
                    // page whose view is a KgouiWebView. Otherwise it is left to the caller.
                    if (activity != null && activity.getCurrentFragment() instanceof ReloadableFragment) {
                        ReloadableFragment webViewFragment = (ReloadableFragment) activity.getCurrentFragment();
                        if (webViewFragment != null) {
                            WebView webView = webViewFragment.webView;
                            if (webView instanceof KgouiWebView) {
                                // The command runs on the UI thread through the fragment's
                                // intercept client, for the fragment that is current at this
                                // moment.
                                activity.runOnUiThread(new UrlCommandRunnable(webViewFragment.interceptClient, url, webViewFragment));
                                handled = true;
                            }
                        }
                    }
                    break;
                case "kgonative":
                    String host = kgoUrl.getHost();
                    // Only the resetserver host acts. Any other kgonative host is left unhandled.
                    if (host != null && host.equals("resetserver")) {
                        // Global prefs, and app prefs when they exist, are wiped before the
                        // per-site prefs below.
                        AppPrefs.getGlobalPrefs().edit().clear().apply();
                        if (AppPrefs.getAppPrefs() != null) {
                            AppPrefs.getAppPrefs().edit().clear().apply();
                        }
                        // Site ids are gathered from the stored sites list ({"sites": {id: ...}}) first,
                        // then each site's preferences are cleared. A site missing from that list
                        // keeps its preferences.
                        HashSet<String> siteIds = new HashSet<>();
                        JSONObject sitesConfig = AppPrefs.getSiteIds();
                        if (sitesConfig != null && sitesConfig.optJSONObject("sites") != null) {
                            Iterator<String> keys = sitesConfig.optJSONObject("sites").keys();
                            while (keys.hasNext()) {
                                siteIds.add(keys.next());
                            }
                        }
                        for (String siteId : siteIds) {
                            SharedPreferences preferences = AppPrefs.getSitePrefs(siteId);
                            if (preferences != null) {
                                preferences.edit().clear().apply();
                            }
                        }
                        Log.w(TAG, "clearing all cookies - RESET");
                        if (CookieManagerCookieJarAdapter.repository != null) {
                            synchronized (CookieManagerCookieJarAdapter.repository) {
                                // Runs under the cookie lock only when that lock exists. Without a
                                // lock this step is skipped and only the flush below runs.
                                CookieManagerCookieJarAdapter.INSTANCE.clearAll(null);
                            }
                        }
                        // The web view cookie store is flushed whether or not the locked clear
                        // above ran, so its current state is written to storage.
                        CookieManagerCookieJarAdapter.INSTANCE.webViewCookieManager().flush();
                        // The app then restarts from the configured Kurogo url. resetApp shows the
                        // splash only when that url is the site home.
                        String startUrl = KurogoApplication.getKurogoUrl();
                        MutableUrl startKgoUrl = createUrl(startUrl);
                        resetApp(activity, startKgoUrl);
                        handled = true;
                    }
                    break;
                case "data":
                    // data urls are returned unhandled and left to the caller.
                    break;
                default:
                    // mailto, sms, tel, email, phone and unknown schemes
                    ExternalAppLauncher.openUri(activity, kgoUrl.getUrl());
                    handled = true;
                    break;
            }
        }
        if (handled && activity != null) {
            activity.hideBottomLoader();
        }
        return handled;
    }

    /**
     * Runs the biometric login for a url that carries _kgologin_authority. It stores a referer in
     * the url, builds the challenge from the result, reads the authority back from the challenge
     * url and launches ShowAction. A CredentialPrompt for the original login url is the failure
     * handler. showLogin calls this only with a non-empty authority, so the fallback below cannot
     * loop between the two.
     */
    public static void showBiometricChallenge(ModuleActivity activity, MutableLink url) {
        WebViewFragment fragment = activity.getCurrentFragment();
        if (fragment != null) {
            activity.runOnUiThread(new ShowLoaderTask(fragment, activity));
        }
        if (!TextUtils.isEmpty(url.getParam("_kgologin_authority"))) {
            // Captured before setParam, so the credential fallback opens the login url without the
            // referer param.
            String loginUrl = url.getUrl();
            // setParam changes url in place. challengeUrl, and the caller's own url object, both
            // carry the referer afterwards.
            url.setParam("_kgologin_referer_url", LoginUtils.saveRefererUrl(activity, url));
            String challengeUrl = url.getUrl();
            CredentialPrompt failureHandler = new CredentialPrompt(activity, loginUrl);
            BiometricAuthenticationChallengeUi challenge =
                    new BiometricAuthenticationChallengeUi(activity, GlobalScope.INSTANCE, challengeUrl);
            MutableUrl challengeKgoUrl = createUrl(challenge.url);
            Map<String, List<String>> parameters;
            if (challengeKgoUrl == null) {
                parameters = null;
            } else {
                parameters = challengeKgoUrl.getParams();
            }
            List<String> authorities;
            String authority;
            if (parameters != null && (authorities = parameters.get("_kgologin_authority")) != null) {
                // With repeated params, as in ?_kgologin_authority=a&_kgologin_authority=b, the
                // last value, b, is used.
                authority = CollectionsKt.last(authorities);
            } else {
                authority = null;
            }
            if (authority == null) {
                // No authority could be read back from the challenge url, so the credential prompt
                // runs at once in place of the biometric step.
                failureHandler.invoke();
            } else {
                // ShowAction starts right away, as CoroutineStart.DEFAULT, in the challenge's
                // coroutine scope, with the authority and the same failure handler.
                BuildersKt.launch(challenge.coroutineScope, EmptyCoroutineContext.INSTANCE, CoroutineStart.DEFAULT,
                        new ShowAction(challenge, authority, failureHandler));
            }
        } else {
            showLogin(activity, url);
        }
    }

    public static boolean isDocumentMimeType(String mimeType) {
        // Null is never a document. application/pdf is one exactly, and any type beginning with
        // application/msword or application/vnd, such as application/vnd.ms-excel, is one too.
        if (mimeType == null) {
            return false;
        }
        if (mimeType.equals("application/pdf")) {
            return true;
        }
        return mimeType.startsWith("application/msword") || mimeType.startsWith("application/vnd");
    }

    /**
     * Shows the loader, then runs the biometric challenge when global prefs hold an opt-in for the
     * url's authority, and showLogin otherwise. For internal urls, showLogin shows the loader and
     * checks the opt-in once more.
     */
    public static void login(ModuleActivity activity, MutableLink url) {
        WebViewFragment fragment = activity.getCurrentFragment();
        activity.runOnUiThread(new ShowLoaderTask(fragment, activity));
        SharedPreferences preferences = AppPrefs.getGlobalPrefs();
        if (!TextUtils.isEmpty(url.getParam("_kgologin_authority")) && preferences.contains(OptInDialog.prefKeyFor(url.getParam("_kgologin_authority")))) {
            showBiometricChallenge(activity, url);
        } else {
            showLogin(activity, url);
        }
    }

    public static void resetApp(AppCompatActivity activity, MutableLink url) {
        // The cached server values (app version, site id, app url, root server, site list and
        // navigation mode) are dropped so they are read again. The device is unregistered.
        AppPrefs.appVersion = null;
        AppPrefs.cachedSiteId = null;
        AppPrefs.lastAppUrl = null;
        AppPrefs.rootServer = null;
        AppPrefs.siteIdsJson = null;
        AppPrefs.useLegacyNavigation = null;
        new DeviceRegistrationRequest(activity, "unregister").enqueue();
        // The splash, with location checking turned on, appears only when the url is the site
        // home. In that case the activity must be a ModuleActivity for the cast to hold.
        if (url != null && SiteManager.isHomeUrl(url.getUrl())) {
            showSplash((ModuleActivity) activity, true);
        }
    }

    /**
     * Moves the app to the site that a url points at, then reloads on the UI thread. A
     * _kgourl_siteswitch id found in the stored sites list supplies the new root, and otherwise
     * the url's own root is used. A url with no site id changes nothing in SiteManager but still
     * reloads. Any failure shows an error dialog in place of the reload.
     */
    public static void switchSite(final AppCompatActivity activity, final MutableLink url) {
        // Captured before SiteManager may change, so the runnable can tell whether the site really
        // changed and skip the hello request when it did not.
        final String previousSiteUrl = SiteManager.baseUrl;
        String rootUrl = VersionUtils.trimTrailing(UrlUtils.stripQuery(url.getUrl()), "/");
        boolean isRoot = SiteManager.baseUrl.equals(rootUrl);
        boolean switched = true;
        // A url equal to the current root, or below it, counts as the current site and leaves
        // SiteManager as it is.
        if (!isRoot && !rootUrl.startsWith(SiteManager.baseUrl + "/")) {
            try {
                String siteId = url.getParam("_kgourl_siteswitch");
                if (siteId != null) {
                    // A site with no stored prefs only enqueues a refresh of the sites list. The
                    // lookup below reads the list as it is stored now.
                    if (AppPrefs.getSitePrefs(siteId) == null) {
                        new SitesRequest().enqueue();
                    }
                    JSONObject sitesConfig = AppPrefs.getSiteIds();
                    JSONObject sites;
                    JsonNode sitesNode;
                    JsonNode siteNode;
                    String siteRootUrl;
                    boolean siteFound;
                    // The stored sites JSON is parsed again with Jackson to find siteId and its
                    // rootURL. If any step is missing, siteFound is false.
                    if (sitesConfig != null && (sites = sitesConfig.optJSONObject("sites")) != null
                            && (sitesNode = new ObjectMapper().readTree(sites.toString())) != null && !sitesNode.isNull()
                            && sitesNode.has(siteId) && (siteNode = sitesNode.get(siteId)) != null && !siteNode.isNull()
                            && siteNode.has("rootURL")
                            && (siteRootUrl = siteNode.get("rootURL").asText()) != null) {
                        String newRootUrl = VersionUtils.trimTrailing(UrlUtils.stripQuery(siteRootUrl), "/");
                        // A SiteManager is built for the new root and saveSiteInfo is called. The
                        // runnable below detects the change by comparing SiteManager.baseUrl with
                        // previousSiteUrl.
                        new SiteManager(newRootUrl);
                        SiteManager.saveSiteInfo();
                        siteFound = true;
                    } else {
                        siteFound = false;
                    }
                    if (!siteFound) {
                        // When the id has no stored entry, the url's own root becomes the new
                        // site.
                        new SiteManager(rootUrl);
                        SiteManager.saveSiteInfo();
                    }
                }
            } catch (Exception ex) {
                Log.e(SiteManager.logTag, "Cannot not update root server. Failed with error: " + ex.toString());
                switched = false;
            }
        } else {
            Log.w(SiteManager.logTag, "Root server URL matches current site. Skipping update");
        }
        if (switched) {
            KurogoApplication.readyFlag = false;
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // A ModuleActivity reloads in place. Any other activity is replaced by a new
                    // ModuleActivity that carries the url.
                    if (activity instanceof ModuleActivity) {
                        boolean sameSite = previousSiteUrl.equals(SiteManager.baseUrl);
                        MutableUrl parentUrl = null;
                        HelloTask helloTask;
                        // The hello request is built only when the base url really changed. It
                        // then executes only on the page-load branch, not when the url is the new
                        // site root.
                        if (!sameSite) {
                            helloTask = new HelloTask(activity);
                        } else {
                            helloTask = null;
                        }
                        // If the url is not the site root, the whole back stack is cleared and the
                        // page loads. If it is the root, the splash shows with no location check
                        // and the activity is notified of the switch.
                        if (!VersionUtils.trimTrailing(UrlUtils.stripQuery(url.getUrl()), "/").equals(SiteManager.baseUrl)) {
                            if (helloTask != null) {
                                helloTask.execute();
                            }
                            FragmentManager fragmentManager = activity.getSupportFragmentManager();
                            if (fragmentManager.getBackStackEntryCount() > 0) {
                                // A null name with POP_BACK_STACK_INCLUSIVE pops every entry on
                                // the back stack.
                                fragmentManager.popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
                            }
                            String siteUrl = UrlUtils.stripQuery(url.getUrl());
                            MutableUrl siteKgoUrl = createUrl(siteUrl);
                            if (siteKgoUrl != null) {
                                ModuleActivity moduleActivity = (ModuleActivity) activity;
                                WebViewFragment currentFragment = moduleActivity.getCurrentFragment();
                                String navParent = siteKgoUrl.getLabel();
                                // Same custom-parent handling as navigate. A web parent already on
                                // the back stack is popped back to and reused, and the site url
                                // loads only if that pop fails or leaves no current fragment.
                                if (navParent != null && !navParent.equals("none") && !navParent.equals("module")
                                        && !navParent.equals("site") && !navParent.equals("current")) {
                                    String decodedParent = Uri.decode(navParent);
                                    parentUrl = createUrl(decodedParent);
                                    if (parentUrl != null && parentUrl.isType("web") && currentFragment instanceof WebViewFragment) {
                                        FragmentManager moduleFragmentManager = moduleActivity.getSupportFragmentManager();
                                        if (moduleFragmentManager.findFragmentByTag(parentUrl.getUrl()) != null
                                                && moduleFragmentManager.popBackStackImmediate(parentUrl.getUrl(), 0)) {
                                            if (moduleActivity.getCurrentFragment() != null) {
                                                return;
                                            }
                                            Log.w(TAG, "bad nav to custom parent: " + parentUrl.getUrl());
                                        }
                                    }
                                    load(moduleActivity, siteKgoUrl, true);
                                } else {
                                    // showLoader is true only for external-type urls, but load
                                    // still shows the loader for any url not marked internal_page.
                                    load(moduleActivity, siteKgoUrl, "external".equals(siteKgoUrl.getType()));
                                }
                            }
                        } else {
                            showSplash((ModuleActivity) activity, false);
                            ((ModuleActivity) activity).onSiteSwitched();
                        }
                    } else {
                        Intent intent = new Intent(activity, ModuleActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        if (url != null) {
                            // A null url string is sent as an empty extra.
                            intent.putExtra("url", url.getUrl() == null ? "" : url.getUrl());
                        }
                        // This setFlags replaces the earlier one, so the intent ends up with
                        // CLEAR_TOP and CLEAR_TASK set.
                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        activity.startActivity(intent);
                        activity.finish();
                    }
                }
            });
        } else {
            Resources resources = activity.getResources();
            DialogUtils.showMessage(activity, resources.getString(R.string.error_site_switch_failed),
                    resources.getString(R.string.error_site_switch_failed_description));
        }
    }

    /**
     * Main entry for following a link. It does nothing while the app is in the background, and a
     * null url goes to load, which opens the site home. Special urls are consumed by
     * handleSpecialUrl. A web parent named in the label that is already on the back stack is
     * popped back to. Anything else starts a page request.
     */
    public static void navigate(ModuleActivity activity, MutableLink url) {
        if (!KurogoApplication.isInForeground()) {
            Log.e(TAG, "App is not in the foreground");
            return;
        }
        if (url == null) {
            load(activity, url, true);
            return;
        }
        if (handleSpecialUrl(activity, url)) {
            return;
        }
        WebViewFragment currentFragment = activity.getCurrentFragment();
        String navParent = url.getLabel();
        if (!"none".equals(navParent) && !"module".equals(navParent) && !"site".equals(navParent)
                && !"current".equals(navParent)) {
            String decodedParent = Uri.decode(navParent);
            MutableUrl parentUrl = createUrl(decodedParent);
            if (parentUrl != null && parentUrl.isType("web") && currentFragment instanceof WebViewFragment) {
                FragmentManager fragmentManager = activity.getSupportFragmentManager();
                // The tag is checked first because popping by name with flag 0 pops down to the
                // newest entry of that name, and does nothing when no entry has it.
                if (fragmentManager.findFragmentByTag(parentUrl.getUrl()) != null
                        && fragmentManager.popBackStackImmediate(parentUrl.getUrl(), 0)) {
                    if (activity.getCurrentFragment() != null) {
                        return;
                    }
                    // The pop succeeded but left no current fragment. After the log, a fresh page
                    // request is made for the url.
                    Log.w(TAG, "bad nav to custom parent: " + parentUrl.getUrl());
                }
            }
        }
        PageLoader.startPageRequest(activity, url);
    }

    /**
     * Relaunches ModuleActivity for url and clears the task. When the current intent has extras
     * but none named _kgologin_from_url, the new intent gets LoginActivity.TAG set to true. With
     * no extras at all, it does not.
     */
    public static void restart(AppCompatActivity activity, String url) {
        Intent intent = ModuleActivity.createIntent(activity, url);
        Bundle extras = activity.getIntent().getExtras();
        if (extras != null && !extras.containsKey("_kgologin_from_url")) {
            intent.putExtra(LoginActivity.TAG, "true");
        }
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        activity.startActivity(intent);
        relaunching = false;
        activity.finish();
    }

    /**
     * Tries the app reference param first, then a VIEW intent for the url's original uri. Returns
     * true only when one of them was started. A missing reference returns false without trying the
     * fallback, and any exception also gives false.
     */
    public static boolean openNativeApp(ModuleActivity activity, MutableLink url) {
        Log.w(TAG, "open native type");
        try {
            String appReference = url.getParam("_kgourl_nativeappreference");
            Uri fallbackUri = url.getOriginalUri();
            if (TextUtils.isEmpty(appReference)) {
                Log.w(TAG, "bad native app reference parameter");
                return false;
            }
            if (ExternalAppLauncher.launchUri(activity, appReference)) {
                return true;
            }
            if (fallbackUri != null) {
                activity.startActivity(new Intent("android.intent.action.VIEW", fallbackUri));
                return true;
            }
        } catch (Exception ex) {
            // the app could not be opened
        }
        return false;
    }

    /**
     * Cuts the back stack down to its bottom entry, hides the action bar when the site home has no
     * navigation, and loads the site home url. With an empty back stack, the pop is skipped.
     */
    public static void goHome(ModuleActivity activity) {
        FragmentManager fragmentManager = activity.getSupportFragmentManager();
        if (fragmentManager.getBackStackEntryCount() > 0) {
            // Pops down to the bottom entry, which stays (ids only grow, so it is looked up).
            fragmentManager.popBackStackImmediate(fragmentManager.getBackStackEntryAt(0).getId(), 0);
        }
        // When the site says its home page has no navigation bar, the action bar stays hidden on
        // the home page.
        if (SiteManager.getSiteHomeHasNavigation() != null && !Boolean.parseBoolean(SiteManager.getSiteHomeHasNavigation())
                && activity.getSupportActionBar() != null) {
            activity.getSupportActionBar().hide();
        }
        PageLoader.loadUrl(activity, SiteManager.homeUrl);
    }

    /**
     * Goes back one step, trying these in turn: let a web page return to its start, pop the top
     * entry, pop to the newest remaining entry by name, return to the fragment's pendingUrl, and
     * finally goHome. An empty back stack goes home at once.
     */
    public static void popBack(ModuleActivity activity) {
        FragmentManager fragmentManager = activity.getSupportFragmentManager();
        if (fragmentManager.getBackStackEntryCount() < 1) {
            goHome(activity);
            return;
        }
        WebViewFragment currentFragment = activity.getCurrentFragment();
        int entryCount = fragmentManager.getBackStackEntryCount();
        // The first back press on a web page that has left its initial url clears overrideUrl and
        // reloads the start in place, without popping. returnedToStart makes the next press pop
        // instead.
        if (currentFragment != null && currentFragment instanceof ReloadableFragment && !isAtInitialUrl(currentFragment)) {
            ReloadableFragment webViewFragment = (ReloadableFragment) currentFragment;
            if (!webViewFragment.returnedToStart) {
                webViewFragment.setOverrideUrl(null);
                webViewFragment.returnedToStart = true;
                currentFragment.bindViewModel(null);
                return;
            }
        }
        if (fragmentManager.popBackStackImmediate()) {
            WebViewFragment fragment = activity.getCurrentFragment();
            if (fragment != null) {
                if (fragment instanceof ReloadableFragment) {
                    ReloadableFragment webViewFragment = (ReloadableFragment) fragment;
                    // The revealed web fragment's overrideUrl is consumed. If it was set, it is
                    // loaded. If not, the fragment is rebound with null and marked as returned to
                    // start.
                    String backUrl = webViewFragment.overrideUrl;
                    webViewFragment.setOverrideUrl(null);
                    if (backUrl != null) {
                        fragment.bindViewModel(createUrl(backUrl));
                    } else {
                        webViewFragment.returnedToStart = true;
                        fragment.bindViewModel(null);
                    }
                    return;
                }
                // A revealed fragment that is not a web page is rebound only if the pop really
                // shrank the back stack.
                if (fragmentManager.getBackStackEntryCount() < entryCount) {
                    fragment.bindViewModel(null);
                    return;
                }
            }
        }
        // Reached when the pop failed, revealed no fragment, or revealed a non-web fragment
        // without shrinking the stack.
        int remainingCount = fragmentManager.getBackStackEntryCount();
        if (remainingCount >= 1) {
            FragmentManager.BackStackEntry entry = fragmentManager.getBackStackEntryAt(remainingCount - 1);
            // When nothing is popped down to the top entry's name, that name is loaded as a url
            // instead.
            if (!fragmentManager.popBackStackImmediate(entry.getName(), 0)) {
                PageLoader.loadUrl(activity, entry.getName());
                return;
            }
            WebViewFragment fragment = activity.getCurrentFragment();
            if (fragment != null && fragmentManager.getBackStackEntryCount() < remainingCount) {
                fragment.bindViewModel(null);
                return;
            }
        } else {
            // The back stack is empty here. The fragment's pendingUrl is popped to if a fragment
            // for it exists, or a page request for it is started otherwise.
            WebViewFragment fragment = activity.getCurrentFragment();
            if (fragment != null && !TextUtils.isEmpty(fragment.pendingUrl)) {
                String refererUrl = fragment.pendingUrl;
                MutableUrl refererKgoUrl = createUrl(refererUrl);
                if (refererKgoUrl != null && fragmentManager.findFragmentByTag(refererKgoUrl.getUrl()) != null) {
                    if (fragmentManager.popBackStackImmediate(refererKgoUrl.getUrl(), 0)) {
                        WebViewFragment refererFragment = activity.getCurrentFragment();
                        if (refererFragment != null && fragmentManager.getBackStackEntryCount() < remainingCount) {
                            refererFragment.bindViewModel(null);
                            return;
                        }
                    }
                    PageLoader.startPageRequest(activity, refererKgoUrl);
                    return;
                }
            } else {
                Log.e(TAG, "pop missed refer url, falling through to home");
            }
        }
        // Every path that did not return earlier ends at the site home.
        Log.w(TAG, "pop fell through, error to home");
        goHome(activity);
    }

    /**
     * Returns to url's back stack entry when findBackStackId finds one, pops that entry too, and
     * requests the url again. Otherwise it pops one entry and requests the url, or, when nothing
     * can be popped, rebinds the current fragment to the url.
     */
    public static void popTo(ModuleActivity activity, MutableLink url) {
        FragmentManager fragmentManager = activity.getSupportFragmentManager();
        int backStackId = findBackStackId(activity, url);
        // Only a positive id is used. -1, meaning not found, takes the branches below.
        if (backStackId > 0) {
            if (fragmentManager.popBackStackImmediate(backStackId, FragmentManager.POP_BACK_STACK_INCLUSIVE)) {
                PageLoader.startPageRequest(activity, url);
            }
        } else if (fragmentManager.popBackStackImmediate()) {
            PageLoader.startPageRequest(activity, url);
        } else {
            activity.getCurrentFragment().bindViewModel(url);
        }
    }

    /** Opens the url, or the site home when it is null. */
    public static void load(ModuleActivity activity, MutableLink url, boolean showLoader) {
        if (url == null) {
            // If SiteManager.homeUrl is null, createUrl returns null and nothing is loaded.
            url = createUrl(SiteManager.homeUrl);
            Log.e(TAG, "null parameter, going to site home");
        }
        if (url != null && !handleSpecialUrl(activity, url)) {
            // internal_page urls skip the loader unless showLoader forces it. No loader is shown
            // at all while pendingLogin is set.
            boolean internalPage = url.hasParam("_kgourl_nativebrowser")
                    && "internal_page".equals(url.getParam("_kgourl_nativebrowser"));
            if (!pendingLogin && (showLoader || !internalPage)) {
                WebViewFragment fragment = activity.getCurrentFragment();
                activity.runOnUiThread(new ShowLoaderTask(fragment, activity));
            }
            PageLoader.startPageRequest(activity, url);
        }
    }

    public static boolean isOpenableMimeType(String mimeType) {
        // These are the same types that openDocument acts on: calendar and document types.
        return "text/calendar".equals(mimeType) || isDocumentMimeType(mimeType);
    }

    /**
     * Builds a dialog that cannot be cancelled, offering retry and sign out, and returns it so the
     * caller can dismiss it. The dialog is built on the calling thread, and only show() is posted
     * to the UI thread.
     */
    public static AlertDialog showBiometricCanceledDialog(Activity activity, Function0<Unit> onRetry,
                                                          Function0<Unit> onSignOut) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setMessage(R.string.biometric_challenge_canceled_message);
        builder.setCancelable(false);
        builder.setPositiveButton(R.string.common_retry, new CallbackClickListener(onRetry));
        builder.setNegativeButton(R.string.sign_out, new ConfirmClickListener(onSignOut));
        AlertDialog dialog = builder.create();
        activity.runOnUiThread(() -> dialog.show());
        return dialog;
    }

    /**
     * Hides the action bar and replaces the content frame with a new SplashFragment tagged
     * SplashFragment.TAG. checkLocation is passed as shouldCheckLocationBeforeHello. A null or
     * finishing activity only gets a log line.
     */
    public static void showSplash(ModuleActivity activity, boolean checkLocation) {
        if (activity != null && !activity.isFinishing()) {
            if (activity.getSupportActionBar() != null) {
                activity.getSupportActionBar().hide();
            }
            FragmentManager fragmentManager = activity.getSupportFragmentManager();
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            Fragment fragment = new SplashFragment();
            Bundle bundle = new Bundle();
            bundle.putBoolean("shouldCheckLocationBeforeHello", checkLocation);
            fragment.setArguments(bundle);
            transaction.replace(R.id.content_frame, fragment, SplashFragment.TAG);
            transaction.commit();
            // Runs the replace at once, so the splash is in place when this method returns.
            fragmentManager.executePendingTransactions();
            return;
        }
        Log.w(TAG, "cannot set splash fragment");
    }

    /** Creates a url the way KgoUrlCreator does; fails when the creator is not initialized. */
    private static MutableUrl createUrl(String url) {
        // This check runs before the null test, so even a null url throws when KgoUrlCreator has
        // not been initialized.
        if (KgoUrlCreator.getAppUrl == null || KgoUrlCreator.getBaseUrl == null) {
            // sneakyThrow never returns. It raises the plain checked Exception, and the throw
            // keyword here only ends this path.
            throw sneakyThrow(new Exception("KgoUrlCreator.init() must be called before calling create()"));
        }
        if (url == null) {
            return null;
        }
        return new MutableUrl(url, KgoUrlCreator.getAppUrl, KgoUrlCreator.getBaseUrl);
    }

    /** Throws a checked exception without declaring it. */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to the type variable T is erased and not checked, so the checked Throwable
        // propagates without any throws clause at the call site.
        throw (T) thrown;
    }
}
