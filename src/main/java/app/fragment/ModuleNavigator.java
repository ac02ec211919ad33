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

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import edu.mbl.m.R;

import g.a.w0;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

import app.browser.LoginFragment;
import app.browser.LoginWebFragment;
import app.browser.ModuleFragment;
import app.browser.SplashFragment;
import app.browser.WebViewFragment;
import app.config.AppPrefs;
import app.config.DeepLinkRouter;
import app.config.LoginPaths;
import app.cookies.ClearAllCookiesContinuation;
import app.links.DefaultKgoUrl;
import app.links.KgoUrl;
import app.links.KgoUrlComparator;
import app.links.KgoUrlCreator;
import app.login.BiometricAuthenticationChallengeUi;
import app.login.ShowAction;
import app.module.ModuleEntry;
import app.module.ModuleInfo;
import app.net.CookieHelper;
import app.auth.DeviceRegistrationRequest;
import app.net.HelloRequest;
import app.auth.HelloTask;
import app.auth.SitesRequest;
import app.route.ActivityRoute;
import app.route.Route;
import app.site.SiteConfig;
import app.util.DialogUtils;
import app.util.ExternalAppLauncher;
import app.util.FileDownloadTask;
import app.util.LoginUtils;
import app.util.StringUtils;
import app.util.UrlUtils;
import app.web.BridgeWebView;
import app.web.KgoWebView;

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

    public static final String TAG = "m";

    /** Global navigation flags. */
    public static volatile boolean suppressLoader = false;
    public static volatile boolean pendingLogin   = false;
    public static volatile boolean relaunching    = false;
    public static volatile boolean exitRequested  = false;

    public static void showLogin(ModuleActivity activity, KgoUrl url) {
        // Embedded login goes to the biometric challenge when an authority key is already stored
        // for the url's authority. Otherwise the login fragment is shown. Non-embedded login
        // starts TabLoginActivity for a result.
        if (LoginUtils.isEmbeddedLogin(url)) {
            ModuleFragment fragment = activity.getCurrentFragment();
            activity.runOnUiThread(new NavigationStartRunnable(fragment, activity));
            if (LoginUtils.hasAuthority(url)
                    && AppPrefs.getAuthPreferences().contains(LoginFragment.authorityKey(url.getParameter("_kgologin_authority")))) {
                showBiometricChallenge(activity, url);
            } else {
                FragmentManager fragmentManager = activity.getSupportFragmentManager();
                activity.runOnUiThread(new ShowLoginRunnable(activity, url, fragmentManager));
            }
        } else {
            Intent intent = new Intent(activity, TabLoginActivity.class);
            intent.putExtra(LoginActivity.EXTRA_LOGIN, LoginUtils.getLoginUrl(activity, url));
            intent.setFlags(67141632);
            activity.startActivityForResult(intent, 30);
        }
    }

    public static boolean isDeviceSecure(Context context) {
        return ((KeyguardManager) context.getSystemService("keyguard")).isKeyguardSecure();
    }

    /** Whether the web fragment's back url is the page it was opened with. */
    public static boolean isAtInitialUrl(ModuleFragment fragment) {
        if (fragment instanceof WebViewFragment) {
            WebViewFragment webViewFragment = (WebViewFragment) fragment;
            KgoUrl initialUrl = KgoUrlCreator.create(webViewFragment.initialUrl);
            KgoUrl backUrl = KgoUrlCreator.create(webViewFragment.backUrl);
            if (initialUrl != null && backUrl != null) {
                // Assumes KgoUrlCreator returns DefaultKgoUrl. Any other type throws
                // ClassCastException here.
                DefaultKgoUrl defaultBackUrl = (DefaultKgoUrl) backUrl;
                // A back url whose nav parent is "current" always counts as being at the initial
                // page.
                if ("current".equalsIgnoreCase(defaultBackUrl.getNavParent())) {
                    return true;
                }
                KgoUrlComparator.Criteria criteria =
                        new KgoUrlComparator.Criteria(KgoUrlComparator.Criteria.Type.EXTERNAL, true, false);
                Uri initialUri = KgoUrlComparator.toUri(initialUrl, criteria);
                Uri backUri = KgoUrlComparator.toUri(backUrl, criteria);
                KgoUrlComparator.Result result;
                // If either url cannot become a Uri, the result is a mismatch. Query and fragment
                // are compared only when the criteria ask for it.
                if (initialUri != null && backUri != null) {
                    boolean schemeMatches = Objects.equals(initialUri.getScheme(), backUri.getScheme());
                    boolean hostMatches = Objects.equals(initialUri.getHost(), backUri.getHost());
                    boolean pathMatches = Objects.equals(initialUri.getPath(), backUri.getPath());
                    boolean queryMatches;
                    if (criteria.compareQuery) {
                        queryMatches = Objects.equals(KgoUrlComparator.normalizedQuery(initialUri),
                                KgoUrlComparator.normalizedQuery(backUri));
                    } else {
                        queryMatches = true;
                    }
                    boolean fragmentMatches;
                    if (criteria.compareFragment) {
                        fragmentMatches = Objects.equals(initialUri.getFragment(), backUri.getFragment());
                    } else {
                        fragmentMatches = true;
                    }
                    result = schemeMatches && hostMatches && pathMatches && queryMatches && fragmentMatches
                            ? KgoUrlComparator.Result.Match.INSTANCE
                            : new KgoUrlComparator.Result.Mismatch(criteria, false, !schemeMatches, !hostMatches,
                                    !pathMatches, !queryMatches, !fragmentMatches);
                } else {
                    result = new KgoUrlComparator.Result.Mismatch(criteria, true, false, false, false, false, false);
                }
                return result instanceof KgoUrlComparator.Result.Match;
            }
        }
        return false;
    }

    public static int findBackStackId(ModuleActivity activity, KgoUrl url) {
        FragmentManager fragmentManager = activity.getSupportFragmentManager();
        // The loop stops above index 0, so the bottom entry is never matched and -1 is returned
        // for it.
        for (int index = fragmentManager.getBackStackEntryCount() - 1; index > 0; index--) {
            FragmentManager.BackStackEntry entry = fragmentManager.getBackStackEntryAt(index);
            if (entry.getName() != null && entry.getName().equals(url.getUrl())) {
                return entry.getId();
            }
        }
        return -1;
    }

    /** Returns the fragment {@code depth} entries below the top of the back stack. */
    public static ModuleFragment getBackStackFragment(ModuleActivity activity, int depth) {
        FragmentManager fragmentManager = activity.getSupportFragmentManager();
        int entryCount = fragmentManager.getBackStackEntryCount();
        // depth 0 is the top entry. With 3 entries, depth 1 reads index 1. It returns null when
        // the stack is shorter or the entry has no name, which is used as the fragment tag.
        int position = depth + 1;
        if (entryCount >= position) {
            FragmentManager.BackStackEntry entry = fragmentManager.getBackStackEntryAt(entryCount - position);
            if (!TextUtils.isEmpty(entry.getName())) {
                return (ModuleFragment) fragmentManager.findFragmentByTag(entry.getName());
            }
        }
        return null;
    }

    public static KgoUrl getParentUrl(KgoUrl url) {
        if (!TextUtils.isEmpty(url.getNavParent())) {
            String navParent = url.getNavParent();
            // These keywords mean the url has no parent page. "site" means the site home.
            if ("current".equals(navParent) || "none".equals(navParent) || "module".equals(navParent)) {
                return null;
            }
            if ("site".equals(navParent)) {
                return createUrl(SiteConfig.homeUrl);
            }
            try {
                // Any other nav parent is url-encoded. If decoding fails, the result is null.
                String decodedParent = URLDecoder.decode(url.getNavParent(), "utf-8");
                return createUrl(decodedParent);
            } catch (UnsupportedEncodingException ex) {
                ex.printStackTrace();
                Log.e(TAG, "error with Nav parent decoding for Auth API " + ex.getMessage());
            }
        } else if (url.hasParameter("_kgologin_referer_url")) {
            String refererUrl = LoginUtils.getDecodedParameter(url, "_kgologin_referer_url");
            return createUrl(refererUrl);
        }
        return null;
    }

    public static KgoUrl getModuleParentUrl(WebViewFragment fragment) {
        ModuleInfo module = fragment.module;
        KgoUrl parentUrl = null;
        // Returns null when the fragment has no module, no parentId, no module list, or no entry
        // for that id.
        if (module != null && !TextUtils.isEmpty(fragment.module.parentId)) {
            String parentId = fragment.module.parentId;
            if (SiteConfig.getModules() != null) {
                ModuleEntry entry = (ModuleEntry) SiteConfig.getModules().get(parentId);
                if (entry != null) {
                    parentUrl = entry.url;
                }
            }
        }
        return parentUrl;
    }

    public static void openDocument(ModuleActivity activity, KgoUrl url, String mimeType) {
        if ("text/calendar".equals(mimeType)) {
            FileDownloadTask.openCalendar(activity, url.getUrl());
        } else if (isDocumentMimeType(mimeType)) {
            new FileDownloadTask(url.getUrl(), activity).execute();
        }
    }

    /** Handles urls that are not loaded in the current page; returns whether the url was consumed. */
    public static boolean handleSpecialUrl(ModuleActivity activity, KgoUrl url) {
        boolean handled = false;
        if (url.isSwitch()) {
            if ("app".equals(url.getTarget())) {
                resetApp(activity, url);
            } else if ("site".equals(url.getTarget())) {
                switchSite(activity, url);
            }
            handled = true;
        } else if (url.isExternal()) {
            ExternalAppLauncher.openInBrowser(activity, url.getUrl());
            handled = true;
        } else if (url.isNativeApp()) {
            handled = openNativeApp(activity, url);
        } else if (url.isLogin()) {
            // Both steps can run for one url: the embedded login page and the login flow.
            if (url.getOriginalUrl() != null && url.getOriginalUrl().startsWith(LoginPaths.PREFIX)) {
                LoginWebFragment.show(activity, url.getAbsoluteUrl());
                handled = true;
            }
            if (LoginUtils.shouldLogin(url)) {
                login(activity, url);
                handled = true;
            }
        } else if (url.isIntent()) {
            String intentUri = url.getAbsoluteUrl();
            try {
                Intent intent = Intent.parseUri(intentUri, 1);
                intent.addCategory(Intent.CATEGORY_BROWSABLE);
                intent.setComponent(null);
                intent.setSelector(null);
                // The intent comes from a web url, so it may only reach activities that accept
                // browsable intents: the explicit component and selector are dropped and no uri
                // read, write, persistable or prefix grants can be passed on.
                intent.setFlags(intent.getFlags() & ~(Intent.FLAG_GRANT_READ_URI_PERMISSION
                        | Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                        | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION
                        | Intent.FLAG_GRANT_PREFIX_URI_PERMISSION));
                PackageManager packageManager = activity.getPackageManager();
                if (intent.resolveActivity(packageManager) != null) {
                    ExternalAppLauncher.startIntent(activity, intent, packageManager);
                } else {
                    String packageName = intent.getPackage();
                    if (packageName != null && !packageName.isEmpty()) {
                        // The target app is missing: open its store page instead
                        Uri storeUri = Uri.parse("market://details?id=" + packageName).normalizeScheme();
                        activity.startActivity(new Intent("android.intent.action.VIEW", storeUri));
                    } else {
                        Uri uri = Uri.parse(intentUri);
                        if (uri != null) {
                            ExternalAppLauncher.openUri(activity, uri.normalizeScheme());
                        }
                    }
                }
            } catch (Exception ex) {
                // the intent could not be started
            }
            handled = true;
        } else if (url.isDownload()) {
            // Downloads are consumed only from a web view fragment. Otherwise the url is not
            // handled here.
            if (activity != null && activity.getCurrentFragment() instanceof WebViewFragment) {
                new FileDownloadTask(url.getUrl(), activity).execute();
                activity.hideBottomLoader();
                handled = true;
            }
        } else if (url.isHttp()) {
            // Leaving this block with break and without setting handled lets the url load in the
            // app. Reaching the end opens it in the external browser.
            httpUrl:
            {
                if (url.hasParameter("_kgourl_nativebrowser")) {
                    String nativeBrowser = url.getParameter("_kgourl_nativebrowser");
                    switch (nativeBrowser) {
                        case "external_embedded":
                            new EmbeddedBrowser(activity, url.getUrl());
                            handled = true;
                            break httpUrl;
                        case "external_app":
                            // The native app is tried only when an app reference is given. The
                            // browser is the fallback either way.
                            if (!url.hasParameter("_kgourl_nativeappreference") || !openNativeApp(activity, url)) {
                                ExternalAppLauncher.openInBrowser(activity, url.getUrl());
                            }
                            handled = true;
                            break httpUrl;
                        case "internal":
                        case "internal_page":
                            break httpUrl;
                        // An unknown _kgourl_nativebrowser value falls through to the file type
                        // check below.
                        default:
                            break;
                    }
                }
                // When _kgourl_externalbrowser is "1" the type check is skipped and the url always
                // goes to the browser.
                if (!"1".equals(url.getParameter("_kgourl_externalbrowser"))) {
                    // Files whose type the web view does not display go to the browser
                    String fileUrl = url.getFileUrl();
                    MimeTypeMap mimeTypeMap = MimeTypeMap.getSingleton();
                    String extension = MimeTypeMap.getFileExtensionFromUrl(fileUrl);
                    String mimeType;
                    boolean externalFile = !TextUtils.isEmpty(extension)
                            && !TextUtils.isEmpty(mimeType = mimeTypeMap.getMimeTypeFromExtension(extension))
                            && !UrlUtils.INTERNAL_MIME_TYPES.contains(mimeType.toLowerCase());
                    // A url with no extension, or with no known mime type, or whose type is in
                    // INTERNAL_MIME_TYPES, stays in the app.
                    if (!externalFile) {
                        break httpUrl;
                    }
                }
                ExternalAppLauncher.openInBrowser(activity, url.getUrl());
                handled = true;
            }
        } else {
            // Only urls that match none of the kinds above reach the deep link router. A route
            // that is not an ActivityRoute leaves the url unhandled.
            Route route = DeepLinkRouter.resolve(url);
            ActivityRoute activityRoute;
            if (route instanceof ActivityRoute) {
                activityRoute = (ActivityRoute) route;
            } else {
                activityRoute = null;
            }
            if (activityRoute != null) {
                Intent intent = new Intent(activity, activityRoute.activityClass);
                Bundle extras = activityRoute.extras;
                if (extras != null) {
                    intent.putExtras(extras);
                }
                // The caller's original url travels with the route so the started activity can
                // read it.
                intent.putExtra("originalKgoUrl", url.getOriginalUrl());
                intent.setFlags(67141632);
                activity.startActivityForResult(intent, 45);
                handled = true;
            }
        }
        // The bottom loader is hidden only for consumed urls. Unhandled urls keep it for the page
        // load that follows.
        if (handled && activity != null) {
            activity.hideBottomLoader();
        }
        return handled;
    }

    /** Handles a url by its scheme; returns whether the url was consumed. */
    public static boolean handleScheme(ModuleActivity activity, KgoUrl url) {
        DefaultKgoUrl kgoUrl = (DefaultKgoUrl) url;
        String scheme = kgoUrl.getScheme();
        boolean handled = false;
        // A null or empty scheme is not consumed.
        if (scheme != null && !scheme.isEmpty()) {
            switch (scheme) {
                case "webcal":
                    FileDownloadTask.openCalendar(activity, kgoUrl.getUrl());
                    handled = true;
                    break;
                case "http":
                case "https":
                    // http and https are never reported as consumed here. An embedded url is only
                    // handed to handleSpecialUrl, and its result is ignored.
                    if (kgoUrl.hasEmbeddedUrl()) {
                        DefaultKgoUrl embeddedUrl = createUrl(kgoUrl.getEmbeddedUrl());
                        if (embeddedUrl != null) {
                            handleSpecialUrl(activity, embeddedUrl);
                        }
                    }
                    break;
                case "kgobridge":
                    // A kgobridge url is consumed only when the current page is a web view
                    // fragment whose view is a BridgeWebView. Otherwise it is left to the caller.
                    if (activity != null && activity.getCurrentFragment() instanceof WebViewFragment) {
                        WebViewFragment webViewFragment = (WebViewFragment) activity.getCurrentFragment();
                        if (webViewFragment != null) {
                            KgoWebView webView = webViewFragment.webView;
                            if (webView instanceof BridgeWebView) {
                                activity.runOnUiThread(new BridgeCallRunnable(webView, url, webViewFragment));
                                handled = true;
                            }
                        }
                    }
                    break;
                case "kgonative":
                    String host = kgoUrl.getHost();
                    if (host != null && host.equals("resetserver")) {
                        AppPrefs.getAuthPreferences().edit().clear().apply();
                        if (AppPrefs.getSettingsPreferences() != null) {
                            AppPrefs.getSettingsPreferences().edit().clear().apply();
                        }
                        // Site ids are gathered from the sites config first, then each site's
                        // preferences are cleared. A site missing from that config keeps its
                        // preferences.
                        HashSet<String> siteIds = new HashSet<>();
                        JSONObject sitesConfig = AppPrefs.getSitesConfig();
                        if (sitesConfig != null) {
                            Iterator<String> keys = sitesConfig.keys();
                            while (keys.hasNext()) {
                                siteIds.add(keys.next());
                            }
                        }
                        for (String siteId : siteIds) {
                            SharedPreferences preferences = AppPrefs.getSitePreferences(siteId);
                            if (preferences != null) {
                                preferences.edit().clear().apply();
                            }
                        }
                        Log.w(CookieHelper.TAG, "clearing all cookies - RESET");
                        if (CookieHelper.cookieLock != null) {
                            synchronized (CookieHelper.cookieLock) {
                                // Runs under the cookie lock only when that lock exists. Without a
                                // lock this step is skipped and only resetCookies below runs.
                                e.d.c.q.a.g_2.D(w0.e, null, null, new ClearAllCookiesContinuation(null, null), 3, null);
                            }
                        }
                        CookieHelper.resetCookies(activity);
                        // After the wipe the app restarts from the start url. The splash only
                        // shows if resetApp sees it as the home url.
                        String startUrl = KurogoApplication.getStartUrl();
                        DefaultKgoUrl startKgoUrl = createUrl(startUrl);
                        resetApp(activity, startKgoUrl);
                        handled = true;
                    }
                    break;
                // Data urls are left to the caller.
                case "data":
                    break;
                default:
                    // mailto, sms, tel, email, phone and unknown schemes
                    ExternalAppLauncher.openInBrowser(activity, kgoUrl.getUrl());
                    handled = true;
                    break;
            }
        }
        if (handled && activity != null) {
            activity.hideBottomLoader();
        }
        return handled;
    }

    public static void showBiometricChallenge(ModuleActivity activity, KgoUrl url) {
        ModuleFragment fragment = activity.getCurrentFragment();
        if (fragment != null) {
            activity.runOnUiThread(new NavigationStartRunnable(fragment, activity));
        }
        if (LoginUtils.hasAuthority(url)) {
            String loginUrl = url.getAbsoluteUrl();
            // This changes the caller's url in place. loginUrl was read before the referer was
            // added, so the failure handler gets the url without it and only the challenge sees
            // it.
            url.setParameter("_kgologin_referer_url", LoginUtils.getRefererUrl(activity, url));
            String challengeUrl = url.getAbsoluteUrl();
            ChallengeFailureHandler failureHandler = new ChallengeFailureHandler(activity, loginUrl);
            BiometricAuthenticationChallengeUi challenge =
                    new BiometricAuthenticationChallengeUi(activity, w0.e, challengeUrl);
            DefaultKgoUrl challengeKgoUrl = createUrl(challenge.url);
            Map<String, List<String>> parameters;
            if (challengeKgoUrl == null) {
                parameters = null;
            } else {
                parameters = challengeKgoUrl.getQueryParameters();
            }
            List<String> authorities;
            String authority;
            if (parameters != null && (authorities = parameters.get("_kgologin_authority")) != null) {
                authority = f.i.e_2.h(authorities);
            } else {
                authority = null;
            }
            // With no _kgologin_authority in the challenge url's query, the failure handler runs
            // at once and no challenge is shown.
            if (authority == null) {
                failureHandler.onChallengeFailed();
            } else {
                e.d.c.q.a.g_2.D(challenge.scope, null, null,
                        new ShowAction(challenge, authority, failureHandler, null), 3, null);
            }
        } else {
            // showLogin only comes back here when the url has an authority, so this fallback
            // cannot loop.
            showLogin(activity, url);
        }
    }

    public static boolean isDocumentMimeType(String mimeType) {
        if (mimeType == null) {
            return false;
        }
        if (mimeType.equals("application/pdf")) {
            return true;
        }
        // A null type is not a document. PDF, Word types starting with application/msword and
        // every application/vnd type, such as application/vnd.ms-excel, count as documents.
        return mimeType.startsWith("application/msword") || mimeType.startsWith("application/vnd");
    }

    public static void login(ModuleActivity activity, KgoUrl url) {
        ModuleFragment fragment = activity.getCurrentFragment();
        activity.runOnUiThread(new NavigationStartRunnable(fragment, activity));
        SharedPreferences preferences = AppPrefs.getAuthPreferences();
        // Same choice as in showLogin: a stored key for the authority means the biometric
        // challenge.
        if (LoginUtils.hasAuthority(url) && preferences.contains(LoginFragment.authorityKey(url.getParameter("_kgologin_authority")))) {
            showBiometricChallenge(activity, url);
        } else {
            showLogin(activity, url);
        }
    }

    public static void resetApp(AppCompatActivity activity, KgoUrl url) {
        // Cached config, modules, theme, strings, home screen and navigation are dropped so they
        // are read again. The device is unregistered.
        AppPrefs.cachedConfig = null;
        AppPrefs.cachedModules = null;
        AppPrefs.cachedTheme = null;
        AppPrefs.cachedStrings = null;
        AppPrefs.cachedHomeScreen = null;
        AppPrefs.cachedNavigation = null;
        new DeviceRegistrationRequest(activity, "unregister").send();
        // The splash only appears for the home url. For other urls nothing is shown here.
        if (SiteConfig.isHomeUrl(url)) {
            showSplash((ModuleActivity) activity, true);
        }
    }

    public static void switchSite(final AppCompatActivity activity, final KgoUrl url) {
        // Captured before SiteConfig may change, so the runnable can tell whether the site really
        // changed and skip the hello request when it did not.
        final String previousSiteUrl = SiteConfig.currentSiteUrl;
        // Parameters and a trailing slash are removed before comparing, so a url with query
        // parameters or a trailing slash still matches its root.
        String rootUrl = StringUtils.trimEnd(UrlUtils.stripParameters(url.getUrl()), "/");
        boolean isRoot = SiteConfig.rootUrl.equals(rootUrl);
        boolean switched = true;
        // A url equal to the current root, or below it, counts as the current site and leaves
        // SiteConfig as it is.
        if (!isRoot && !rootUrl.startsWith(SiteConfig.rootUrl + "/")) {
            try {
                String siteId = url.getParameter("_kgourl_siteswitch");
                // Without _kgourl_siteswitch no config is written, yet switched stays true and the
                // reload below still runs.
                if (siteId != null) {
                    if (AppPrefs.getSitePreferences(siteId) == null) {
                        new SitesRequest().send();
                    }
                    JSONObject sitesConfig = AppPrefs.getSitesConfig();
                    JSONObject sites;
                    JsonNode sitesNode;
                    JsonNode siteNode;
                    String siteRootUrl;
                    boolean siteFound;
                    // Every lookup step may be missing. Any gap falls back to the url's own root
                    // below.
                    if (sitesConfig != null && (sites = sitesConfig.getJSONObject("sites")) != null
                            && (sitesNode = new ObjectMapper().readTree(sites.toString())) != null && !sitesNode.isNull()
                            && sitesNode.has(siteId) && (siteNode = sitesNode.get(siteId)) != null && !siteNode.isNull()
                            && siteNode.has("rootURL")
                            && (siteRootUrl = siteNode.get("rootURL").asText()) != null) {
                        String newRootUrl = StringUtils.trimEnd(UrlUtils.stripParameters(siteRootUrl), "/");
                        new SiteConfig(newRootUrl);
                        SiteConfig.save();
                        siteFound = true;
                    } else {
                        siteFound = false;
                    }
                    if (!siteFound) {
                        new SiteConfig(rootUrl);
                        SiteConfig.save();
                    }
                }
                HelloRequest.isSiteSwitch = url.isModule("site");
            } catch (Exception ex) {
                Log.e(SiteConfig.TAG, "Cannot not update root server. Failed with error: " + ex.toString());
                switched = false;
            }
        } else {
            Log.w(SiteConfig.TAG, "Root server URL matches current site. Skipping update");
        }
        if (switched) {
            KurogoApplication.helloCompleted = false;
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (activity instanceof ModuleActivity) {
                        // Hello runs again only when the site url actually changed.
                        boolean sameSite = previousSiteUrl.equals(SiteConfig.currentSiteUrl);
                        DefaultKgoUrl parentUrl = null;
                        HelloTask helloTask;
                        if (!sameSite) {
                            helloTask = new HelloTask(activity);
                        } else {
                            helloTask = null;
                        }
                        // A root url shows the splash instead of loading a page.
                        if (!SiteConfig.isRootUrl(url.getUrl())) {
                            if (helloTask != null) {
                                helloTask.request.showProgress = false;
                                helloTask.execute();
                            }
                            FragmentManager fragmentManager = activity.getSupportFragmentManager();
                            // The old site's pages are popped so they cannot be reached with back.
                            if (fragmentManager.getBackStackEntryCount() > 0) {
                                fragmentManager.popBackStackImmediate(0, 1);
                            }
                            String siteUrl = UrlUtils.stripParameters(url.getUrl());
                            DefaultKgoUrl siteKgoUrl = createUrl(siteUrl);
                            if (siteKgoUrl != null) {
                                ModuleActivity moduleActivity = (ModuleActivity) activity;
                                ModuleFragment currentFragment = moduleActivity.getCurrentFragment();
                                String navParent = siteKgoUrl.getNavParent();
                                if (navParent != null && !navParent.equals("none") && !navParent.equals("module")
                                        && !navParent.equals("site") && !navParent.equals("current")) {
                                    String decodedParent = Uri.decode(navParent);
                                    parentUrl = createUrl(decodedParent);
                                    if (parentUrl != null && parentUrl.isModule("web") && currentFragment instanceof WebViewFragment) {
                                        FragmentManager moduleFragmentManager = moduleActivity.getSupportFragmentManager();
                                        // If the parent page is still on the back stack and can be
                                        // popped to, it is shown again and nothing loads. If that
                                        // leaves no current fragment, the site url is loaded
                                        // anyway.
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
                                    load(moduleActivity, siteKgoUrl, "external".equals(siteKgoUrl.getTarget()));
                                }
                            }
                        } else {
                            showSplash((ModuleActivity) activity, false);
                            ((ModuleActivity) activity).onSiteSwitched();
                        }
                    } else {
                        // A non-module activity is replaced by a new ModuleActivity that carries
                        // the url, or an empty string when the url has none.
                        Intent intent = new Intent(activity, ModuleActivity.class);
                        intent.setFlags(32768);
                        if (url != null) {
                            intent.putExtra("url", url.getUrl() == null ? "" : url.getUrl());
                        }
                        intent.setFlags(67141632);
                        activity.startActivity(intent);
                        activity.finish();
                    }
                }
            });
        } else {
            Resources resources = activity.getResources();
            DialogUtils.showError(activity, resources.getString(R.string.error_site_switch_failed),
                    resources.getString(R.string.error_site_switch_failed_description));
        }
    }

    public static void navigate(ModuleActivity activity, KgoUrl url) {
        // Navigation is dropped entirely while the app is in the background.
        if (!KurogoApplication.isInForeground()) {
            Log.e(TAG, "App is not in the foreground");
            return;
        }
        // A null url goes through load, which turns it into the site home.
        if (url == null) {
            load(activity, url, true);
            return;
        }
        if (handleSpecialUrl(activity, url)) {
            return;
        }
        ModuleFragment currentFragment = activity.getCurrentFragment();
        String navParent = url.getNavParent();
        // Any value other than these keywords is a url-encoded parent page.
        if (!"none".equals(navParent) && !"module".equals(navParent) && !"site".equals(navParent)
                && !"current".equals(navParent)) {
            String decodedParent = Uri.decode(navParent);
            DefaultKgoUrl parentUrl = createUrl(decodedParent);
            // Reusing the parent is tried only for web module parents while a web view fragment is
            // showing.
            if (parentUrl != null && parentUrl.isModule("web") && currentFragment instanceof WebViewFragment) {
                FragmentManager fragmentManager = activity.getSupportFragmentManager();
                if (fragmentManager.findFragmentByTag(parentUrl.getUrl()) != null
                        && fragmentManager.popBackStackImmediate(parentUrl.getUrl(), 0)) {
                    // The pop may succeed yet leave no fragment. In that case the log below is
                    // written and the url opens normally.
                    if (activity.getCurrentFragment() != null) {
                        return;
                    }
                    Log.w(TAG, "bad nav to custom parent: " + parentUrl.getUrl());
                }
            }
        }
        FragmentNavigator.openUrl(activity, url);
    }

    public static void restart(AppCompatActivity activity, String url) {
        Intent intent = ModuleActivity.createIntent(activity, url);
        Bundle extras = activity.getIntent().getExtras();
        // The login extra is added only when the current intent has extras without
        // _kgologin_from_url. With no extras it is not added.
        if (extras != null && !extras.containsKey("_kgologin_from_url")) {
            intent.putExtra(LoginActivity.EXTRA_LOGIN, "true");
        }
        intent.setFlags(67141632);
        activity.startActivity(intent);
        // Cleared before finish so a new relaunch can be started.
        relaunching = false;
        activity.finish();
    }

    public static boolean openNativeApp(ModuleActivity activity, KgoUrl url) {
        Log.w(TAG, "open native type");
        try {
            String appReference = url.getParameter("_kgourl_nativeappreference");
            Uri fallbackUri = url.getFallbackUri();
            // An empty app reference fails at once. Otherwise the app is tried first, then the
            // fallback uri. Any exception counts as not opened.
            if (TextUtils.isEmpty(appReference)) {
                Log.w(TAG, "bad native app reference parameter");
                return false;
            }
            if (ExternalAppLauncher.launchApp(activity, appReference)) {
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

    public static void goHome(ModuleActivity activity) {
        FragmentManager fragmentManager = activity.getSupportFragmentManager();
        if (fragmentManager.getBackStackEntryCount() > 0) {
            fragmentManager.popBackStackImmediate(0, 0);
        }
        // With a tab bar, the action bar stays hidden on the home page unless showActionBar parses
        // as true.
        if (SiteConfig.getTabBar() != null && !Boolean.parseBoolean(SiteConfig.getShowActionBar())
                && activity.getSupportActionBar() != null) {
            activity.getSupportActionBar().hide();
        }
        FragmentNavigator.openPath(activity, SiteConfig.homeUrl);
    }

    public static void popBack(ModuleActivity activity) {
        FragmentManager fragmentManager = activity.getSupportFragmentManager();
        if (fragmentManager.getBackStackEntryCount() < 1) {
            goHome(activity);
            return;
        }
        ModuleFragment currentFragment = activity.getCurrentFragment();
        int entryCount = fragmentManager.getBackStackEntryCount();
        // First back press on a web page that moved away from its start: reload the start page
        // once and mark returnedToStart, so the next press pops the fragment.
        if (currentFragment != null && currentFragment instanceof WebViewFragment && !isAtInitialUrl(currentFragment)) {
            WebViewFragment webViewFragment = (WebViewFragment) currentFragment;
            if (!webViewFragment.returnedToStart) {
                webViewFragment.setBackUrl(null);
                webViewFragment.returnedToStart = true;
                currentFragment.navigateTo(null);
                return;
            }
        }
        if (fragmentManager.popBackStackImmediate()) {
            ModuleFragment fragment = activity.getCurrentFragment();
            if (fragment != null) {
                if (fragment instanceof WebViewFragment) {
                    WebViewFragment webViewFragment = (WebViewFragment) fragment;
                    // The stored back url is cleared before it is used, so it is followed only
                    // once.
                    String backUrl = webViewFragment.backUrl;
                    webViewFragment.setBackUrl(null);
                    if (backUrl != null) {
                        fragment.navigateTo(createUrl(backUrl));
                    } else {
                        webViewFragment.returnedToStart = true;
                        fragment.navigateTo(null);
                    }
                    return;
                }
                // A non web fragment is refreshed only if the stack really shrank.
                if (fragmentManager.getBackStackEntryCount() < entryCount) {
                    fragment.navigateTo(null);
                    return;
                }
            }
        }
        int remainingCount = fragmentManager.getBackStackEntryCount();
        if (remainingCount >= 1) {
            FragmentManager.BackStackEntry entry = fragmentManager.getBackStackEntryAt(remainingCount - 1);
            // Second attempt: pop to the top entry by name. If it is not on the stack, its name is
            // opened as a path.
            if (!fragmentManager.popBackStackImmediate(entry.getName(), 0)) {
                FragmentNavigator.openPath(activity, entry.getName());
                return;
            }
            ModuleFragment fragment = activity.getCurrentFragment();
            if (fragment != null && fragmentManager.getBackStackEntryCount() < remainingCount) {
                fragment.navigateTo(null);
                return;
            }
        } else {
            ModuleFragment fragment = activity.getCurrentFragment();
            // With an empty back stack the referer page is tried. It is popped to if it is still a
            // fragment, otherwise opened fresh.
            if (fragment != null && !TextUtils.isEmpty(fragment.refererUrl)) {
                String refererUrl = fragment.refererUrl;
                DefaultKgoUrl refererKgoUrl = createUrl(refererUrl);
                if (refererKgoUrl != null && fragmentManager.findFragmentByTag(refererKgoUrl.getUrl()) != null) {
                    if (fragmentManager.popBackStackImmediate(refererKgoUrl.getUrl(), 0)) {
                        ModuleFragment refererFragment = activity.getCurrentFragment();
                        if (refererFragment != null && fragmentManager.getBackStackEntryCount() < remainingCount) {
                            refererFragment.navigateTo(null);
                            return;
                        }
                    }
                    FragmentNavigator.openUrl(activity, refererKgoUrl);
                    return;
                }
            } else {
                Log.e(TAG, "pop missed refer url, falling through to home");
            }
        }
        // Every path that did not return above ends at home.
        Log.w(TAG, "pop fell through, error to home");
        goHome(activity);
    }

    public static void popTo(ModuleActivity activity, KgoUrl url) {
        FragmentManager fragmentManager = activity.getSupportFragmentManager();
        // Entry names must equal url.getUrl() for a match. Otherwise one entry is popped, and if
        // nothing can be popped the current fragment navigates in place.
        int backStackId = findBackStackId(activity, url);
        if (backStackId > 0) {
            if (fragmentManager.popBackStackImmediate(backStackId, 1)) {
                FragmentNavigator.openUrl(activity, url);
            }
        } else if (fragmentManager.popBackStackImmediate()) {
            FragmentNavigator.openUrl(activity, url);
        } else {
            activity.getCurrentFragment().navigateTo(url);
        }
    }

    /** Opens the url, or the site home when it is null. */
    public static void load(ModuleActivity activity, KgoUrl url, boolean showLoader) {
        // A null url becomes the site home. The url is then dropped only if even that cannot be
        // built.
        if (url == null) {
            url = createUrl(SiteConfig.homeUrl);
            Log.e(TAG, "null parameter, going to site home");
        }
        if (url != null && !handleSpecialUrl(activity, url)) {
            boolean internalPage = url.hasParameter("_kgourl_nativebrowser")
                    && "internal_page".equals(url.getParameter("_kgourl_nativebrowser"));
            // No loader while a login is pending. An internal_page url shows one only when
            // showLoader is set.
            if (!pendingLogin && (showLoader || !internalPage)) {
                ModuleFragment fragment = activity.getCurrentFragment();
                activity.runOnUiThread(new NavigationStartRunnable(fragment, activity));
            }
            FragmentNavigator.openUrl(activity, url);
        }
    }

    /**
     * Calendar files and document types are the types openDocument can act on.
     */
    public static boolean isOpenableMimeType(String mimeType) {
        return "text/calendar".equals(mimeType) || isDocumentMimeType(mimeType);
    }

    public static AlertDialog showBiometricCanceledDialog(Activity activity, Function0<Unit> onRetry,
                                                          Function0<Unit> onSignOut) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setMessage(R.string.biometric_challenge_canceled_message);
        // Back or outside taps cannot close the dialog, so the user must pick retry or sign out.
        // It is shown on the UI thread and may not be visible yet when returned.
        builder.setCancelable(false);
        builder.setPositiveButton(R.string.common_retry, new RetryClickListener(onRetry));
        builder.setNegativeButton(R.string.sign_out, new SignOutClickListener(onSignOut));
        AlertDialog dialog = builder.create();
        activity.runOnUiThread(() -> dialog.show());
        return dialog;
    }

    public static void showSplash(ModuleActivity activity, boolean checkLocation) {
        // A finishing or null activity only logs. No fragment is committed.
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
            // Runs the commit now, so the splash is in place when this returns.
            fragmentManager.executePendingTransactions();
            return;
        }
        Log.w(TAG, "cannot set splash fragment");
    }

    /** Creates a url the way KgoUrlCreator does; fails when the creator is not initialized. */
    private static DefaultKgoUrl createUrl(String url) {
        // This is checked before the null check, so even a null url throws while the creator is
        // not set up.
        if (KgoUrlCreator.getAppUrl == null || KgoUrlCreator.getBaseUrl == null) {
            throw sneakyThrow(new Exception("KgoUrlCreator.init() must be called before calling create()"));
        }
        if (url == null) {
            return null;
        }
        Function0<String> getAppUrl = KgoUrlCreator.getAppUrl;
        Function0<String> getBaseUrl = KgoUrlCreator.getBaseUrl;
        return new DefaultKgoUrl(url, getAppUrl, getBaseUrl);
    }

    /** Throws a checked exception without declaring it. */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // T is inferred at the call site, so a checked exception leaves without a throws clause.
        // The return type only allows writing "throw sneakyThrow(...)".
        throw (T) thrown;
    }
}
