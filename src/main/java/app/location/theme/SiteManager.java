package app.location.theme;

import android.content.SharedPreferences;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import app.auth.CacheChecker;
import app.auth.DeviceRegistrationRequest;
import app.auth.HelloRequest;
import app.auth.HelloTask;
import app.auth.MenuRequest;
import app.auth.SiteConfigRequest;
import app.auth.SitesRequest;
import app.config.AppPrefs;
import app.error.AppError;
import app.links.KgoUrlCreator;
import app.links.MutableLink;
import app.links.MutableUrl;
import app.page.headers.Menu;
import app.page.headers.MenuItem;
import app.util.UrlUtils;
import app.util.VersionUtils;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import welbemex.kurogo.activity.ModuleActivity;
import welbemex.kurogo.application.KurogoApplication;

import org.json.JSONObject;

/**
 * This class holds the current site's state in static volatile fields. Each cached value is
 * restored lazily from the per-site preferences file named by prefsName.
 */
public final class SiteManager {

    public static final String logTag = SiteManager.class.getSimpleName();

    public static volatile String authority;
    public static volatile String authFailedUrl = "";
    public static volatile String baseUrl;
    public static volatile String deployHash = null;
    public static volatile MutableLink navbarImageUrl = null;
    public static volatile String homeUrl;
    public static volatile String messagingModuleId;
    public static volatile String pendingSiteKey;
    public static volatile String prefsName;
    public static volatile String siteConfigApiHash = null;
    public static volatile Map<String, MenuItem> navigationGroupLinks;
    public static volatile Menu navigationMenu = null;
    public static volatile String navigationMenuKey = null;
    public static volatile String siteHomeHasNavigation = null;
    public static volatile SiteTheme siteTheme = null;
    public static volatile String stateHash = null;
    public static volatile String title = "";
    public static volatile String unreadMessageCount = null;
    public static volatile Menu userMenu = null;
    public static volatile String userMenuKey = null;

    public static final ArrayList<Callback> callbacks = new ArrayList<>();
    public static final ArrayList<MenuListener> menuListeners = new ArrayList<>();

    // Classes

    public interface MenuListener {
        void navigationMenuUpdate(Menu menu);
        void userMenuUpdate(Menu menu);
    }

    public interface Callback {
        void onError(AppError error);
    }

    public SiteManager(final String baseUrlStr) throws MalformedURLException {
        // A null URL leaves all static state untouched. Instances carry no state of their own;
        // constructing one only switches the static site state.
        if (null == baseUrlStr) {
            return;
        }

        // This must run before getPreference below, because it sets prefsName, which decides which
        // site's preferences file is read.
        setBaseUrl(baseUrlStr);

        final String siteJSON = getPreference("SiteInfo", null);
        if (null != siteJSON) {
            try {
                JSONObject siteObj = new JSONObject(siteJSON);
                // The title is read first. If it is missing, a JSONException skips homeUrl as
                // well, and both keep their current values.
                title = siteObj.getString("title");
                if (siteObj.has("homeURL")) {
                    homeUrl = siteObj.getString("homeURL");
                } else {
                    Log.w(logTag, "no home url in saved JSON");
                    homeUrl = KurogoApplication.getKurogoUrl();
                }
            } catch (Exception e) {
                Log.w(logTag, "Error parsing saved site: " + e.toString());
            }
        } else {
            // A site with no saved info starts without the previous site's title and home url.
            title = "";
            homeUrl = null;
        }
    }

    public static void setUnreadMessageCount(final String unreadMessageCount) {
        if (AppPrefs.isUseLegacyNavigation()) {
            if (!TextUtils.isEmpty(unreadMessageCount)) {
                int count = -1;
                try {
                    count = Integer.parseInt(unreadMessageCount);
                } catch (Exception e) {
                    e.toString();
                }

                // Non-numeric or negative counts are ignored. Only a change refreshes the user
                // menu, and the new count is then persisted so getUnreadMessageCount() can restore
                // it.
                if (count >= 0 && !unreadMessageCount.equals(SiteManager.unreadMessageCount)) {
                    // update the user primary menu
                    // when the unread message count is changed
                    new MenuRequest("user").enqueue();

                    SiteManager.unreadMessageCount = unreadMessageCount;
                    savePreference("LastKnownUnreadMessageCount", SiteManager.unreadMessageCount);
                }
            }
        }
    }

    // support for user menu configurations
    public static void setUserMenuKey(String menuKey) {
        if (AppPrefs.isUseLegacyNavigation()) {
            // The menu is refetched even when menuKey is null, as long as no key was set. The
            // stored menu is dropped only if one is loaded in memory, so a stale stored menu is
            // otherwise replaced when the fetch result is saved.
            if (null == userMenuKey || (null != userMenuKey && !userMenuKey.equals(menuKey))) {
                userMenuKey = menuKey;
                if (null != userMenu) {
                    // invalidate
                    removePreference("UserMenu");
                }
                new MenuRequest("user").enqueue();
            }
        }
    }

    public static void setUserMenu(Menu menu) {
        SiteManager.userMenu = menu;
        if (menuListeners.size() > 0) {
            // Listeners must not add or remove listeners inside this callback. The for-each over
            // the ArrayList would throw ConcurrentModificationException.
            for (MenuListener menuListener : menuListeners) {
                // skip null entries
                if (null != menuListener) {
                    menuListener.userMenuUpdate(SiteManager.userMenu);
                }
            }
        } else {
            Log.w(logTag, "User menu data updated - no listeners");
        }
    }

    public static boolean setSite(MutableLink url) {
        String baseUrl;

        if (null != url.getUri()) {
            baseUrl = UrlUtils.stripQuery(url.getUri().toString());
            baseUrl = VersionUtils.trimTrailing(baseUrl, "/");
        } else {
            baseUrl = KurogoApplication.getKurogoUrl();
        }
        try {
            new SiteManager(baseUrl);
            // SiteInfo is written only after the constructor has switched prefsName, so it goes to
            // the new site's preferences. A MalformedURLException returns false before anything is
            // saved.
            SiteManager.saveSiteInfo();
            return true;
        } catch (Exception e) {
            e.toString();
            return false;
        }
    }

    // getters

    public static String getMessagingModuleId() {
        if (null == messagingModuleId) {
            // The value is restored from preferences only while the field is null; a stored null
            // leaves it null.
            String aModuleId = getPreference("MessagingModuleId", null);
            if (null != aModuleId) {
                messagingModuleId = aModuleId;
            }
        }
        return messagingModuleId;
    }

    public static MutableLink getNavbarImageUrl() {
        try {
            if (null == navbarImageUrl) {
                // The navbar image URL is cached under the "navbarImage" preference and kept until
                // setBaseUrl clears it.
                String navbarImageSrc = getPreference("navbarImage", null);
                if (null != navbarImageSrc) {
                    // The URL is built only when a stored string exists. Without KgoUrlCreator
                    // initialised, the exception escapes unchecked through sneakyThrow.
                    if (!(KgoUrlCreator.getAppUrl != null && KgoUrlCreator.getBaseUrl != null)) {
                        throw new Exception("KgoUrlCreator.init() must be called before calling create()");
                    }
                    navbarImageUrl = new MutableUrl(navbarImageSrc, KgoUrlCreator.getAppUrl, KgoUrlCreator.getBaseUrl);
                }
            }
            return navbarImageUrl;
        } catch (Throwable e) {
            throw sneakyThrow(e);
        }
    }

    /**
     * Get navigation group links for the site.
     */
    public static Map<String, MenuItem> getNavigationGroupLinks() {
        if (null == navigationGroupLinks) {
            if (AppPrefs.isUseLegacyNavigation()) {
                String linksJSON = SiteManager.getPreference("NavigationGroupLinks", null);
                if (null != linksJSON) {
                    try {
                        // Pretty hairy - we have to have the JSON parser instantiated with
                        // an object mapper in order to parse the object into a JSON tree,
                        // instead of into a class..
                        final JsonFactory jf = new JsonFactory();
                        ObjectMapper om = new ObjectMapper(jf);
                        jf.setCodec(om);
                        JsonParser jp = jf.createParser(linksJSON);
                        JsonNode linkRoot = jp.readValueAsTree();
                        if (null != linkRoot && !linkRoot.isNull()) {
                            // The links JSON is keyed by the site config apiHash;
                            // extract the key to check what we are loading.
                            Iterator<String> keys = linkRoot.fieldNames();
                            // Each stored entry is a single-field object of the form {"hash":
                            // data}. An empty object makes next() throw NoSuchElementException,
                            // which lands in the catch below and leaves the cache null.
                            String key = keys.next(); // first and only
                            if (null != key
                                    && (null == siteConfigApiHash || (null != siteConfigApiHash && siteConfigApiHash.equals(key)))) {
                                JsonNode linksNode = linkRoot.get(key);
                                if (null != linksNode && !linksNode.isNull()) {
                                    navigationGroupLinks = SiteConfigRequest.parseLinks(linksNode);
                                    int count = navigationGroupLinks.size();
                                }
                            } else {
                                // if the key isn't the same, it will be replaced with the
                                // next fetch of link data.
                                removePreference("NavigationGroupLinks");
                            }
                        }
                    } catch (Exception e) {
                        Log.e(logTag, "Error loading navigation group links from persistent storage: " + e.toString() + " | " + Arrays.toString(e.getStackTrace()));
                    }
                }
            } else {
                String linksJSON = SiteManager.getPreference("LegacyNavigationGroupLinks", null);
                if (null != linksJSON) {
                    try {
                        // Pretty hairy - we have to have the JSON parser instantiated with
                        // an object mapper in order to parse the object into a JSON tree,
                        // instead of into a class..
                        final JsonFactory jf = new JsonFactory();
                        ObjectMapper om = new ObjectMapper(jf);
                        jf.setCodec(om);
                        JsonParser jp = jf.createParser(linksJSON);
                        JsonNode linkRoot = jp.readValueAsTree();
                        if (null != linkRoot && !linkRoot.isNull()) {
                            // The legacy links JSON is keyed by the state hash.
                            Iterator<String> keys = linkRoot.fieldNames();
                            String key = keys.next(); // first and only
                            if (null != key && (null == stateHash || (null != stateHash && stateHash.equals(key)))) {
                                JsonNode linksNode = linkRoot.get(key);
                                if (null != linksNode && !linksNode.isNull()) {
                                    navigationGroupLinks = SiteConfigRequest.parseLinks(linksNode);
                                    int count = navigationGroupLinks.size();
                                }
                            } else {
                                // if the key isn't the same, it will be replaced with the
                                // next fetch of link data.
                                removePreference("LegacyNavigationGroupLinks");
                            }
                        }
                    } catch (Exception e) {
                        Log.e(logTag, "Error loading legacy navigation group links from persistent storage: " + e.toString() + " | " + Arrays.toString(e.getStackTrace()));
                    }
                }
            }
        }
        return navigationGroupLinks;
    }

    /**
     * Get the current navigation menu for the site.
     * The menu is stored in a composite structure of the form "key":"menu";
     * the stored key is kept as the navigation menu key.
     */
    public static Menu getNavigationMenu() {
        if (AppPrefs.isUseLegacyNavigation()) {
            // The menu loads from storage only when the key or the menu is missing. The stored key
            // becomes navigationMenuKey, so a later setNavigationMenuKey with that key does not
            // refetch. In the other mode the field is returned as is.
            if (null == navigationMenuKey || null == navigationMenu) {
                String menuJSON = getPreference("NavigationMenu", null);
                if (null != menuJSON) {
                    try {
                        // Pretty hairy - we have to have the JSON parser instantiated with
                        // an object mapper in order to parse the object into a JSON tree,
                        // instead of into a class..
                        JsonFactory jf = new JsonFactory();
                        ObjectMapper om = new ObjectMapper(jf);
                        jf.setCodec(om);
                        JsonParser jp = jf.createParser(menuJSON);

                        JsonNode menuRoot = jp.readValueAsTree();
                        if (null != menuRoot && !menuRoot.isNull()) {
                            // extract the single key to understand what we are loading
                            Iterator<String> keys = menuRoot.fieldNames();
                            String key = keys.next(); // first and only
                            if (null != key) {
                                JsonNode menuNode = menuRoot.get(key);
                                if (null != menuNode && !menuNode.isNull()) {
                                    Menu menu = Menu.fromJson(menuNode);
                                    navigationMenuKey = key;
                                    navigationMenu = menu;
                                }
                            }
                        }
                    } catch (Exception e) {
                        Log.e(logTag, "Error loading navigation menu data from persistent storage: " + e.toString() + " | " + Arrays.toString(e.getStackTrace()));
                    }
                }
            }
        }
        return navigationMenu;
    }

    public static String getSiteConfigApiHash() {
        if (null == siteConfigApiHash) {
            String siteConfigApiHash = getPreference("LastKnownSiteConfigAPIHash", null);
            if (null != siteConfigApiHash) {
                SiteManager.siteConfigApiHash = siteConfigApiHash;
            }
        }
        return SiteManager.siteConfigApiHash;
    }

    /**
     * The cached siteHomeHasNavigation flag is only restored
     * if the key it was stored with matches the current hash.
     */
    public static String getSiteHomeHasNavigation() {
        if (null == siteHomeHasNavigation) {
            try {
                // Pretty hairy - we have to have the JSON parser instantiated with
                // an object mapper in order to parse the object into a JSON tree,
                // instead of into a class..
                JsonFactory jf = new JsonFactory();
                ObjectMapper om = new ObjectMapper(jf);
                jf.setCodec(om);
                String aHasNavigation;
                // The stored flag has the form {"hash": "true"} and is read back with asText. It
                // is accepted only when the current hash is null or matches the stored key.
                if (AppPrefs.isUseLegacyNavigation()) {
                    aHasNavigation = SiteManager.getPreference("LastKnownSiteHomeHasNavigation", null);
                } else {
                    aHasNavigation = SiteManager.getPreference("LastKnownLegacySiteHomeHasNavigation", null);
                }
                if (null != aHasNavigation) {
                    JsonParser jp = jf.createParser(aHasNavigation);
                    JsonNode hasNavRoot = jp.readValueAsTree();
                    if (null != hasNavRoot && !hasNavRoot.isNull()) {
                        Iterator<String> keys = hasNavRoot.fieldNames();
                        String key = keys.next(); // first and only
                        if (null != key) {
                            JsonNode hasNavNode = hasNavRoot.get(key);
                            if (null != hasNavNode && !hasNavNode.isNull()) {
                                if (AppPrefs.isUseLegacyNavigation()) {
                                    if (null == siteConfigApiHash
                                            || (null != siteConfigApiHash && siteConfigApiHash.equals(key))) {
                                        siteHomeHasNavigation = hasNavNode.asText();
                                        // The resumed page is redrawn only when it is a
                                        // ModuleActivity.
                                        androidx.appcompat.app.AppCompatActivity activity = KurogoApplication.instance.resumedPage;
                                        if (activity instanceof ModuleActivity) {
                                            ((ModuleActivity) activity).updateNavigation();
                                        }
                                    }
                                } else {
                                    if (null == stateHash || (null != stateHash && stateHash.equals(key))) {
                                        siteHomeHasNavigation = hasNavNode.asText();
                                        androidx.appcompat.app.AppCompatActivity activity = KurogoApplication.instance.resumedPage;
                                        if (activity instanceof ModuleActivity) {
                                            ((ModuleActivity) activity).updateNavigation();
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            } catch (Exception e) {
                Log.e(logTag, "Error loading SiteHomeHasNavigation from persistent storage: " + e.toString() + " | " + Arrays.toString(e.getStackTrace()));
            }
        }
        return siteHomeHasNavigation;
    }

    // simple preference getter/setter

    public static String getPreference(String key, String defaultValue) {
        String value = null;
        // This returns null when the site has no preferences file, for example while prefsName is
        // null.
        SharedPreferences sitePrefs = AppPrefs.getSitePrefs(prefsName);
        if (null != sitePrefs) {
            value = sitePrefs.getString(key, null);
        }
        return value;
    }

    public static String getStateHash() {
        // The hash is restored from preferences only in the first navigation mode. Otherwise it is
        // whatever setStateHash last set, or null.
        if (AppPrefs.isUseLegacyNavigation()) {
            if (null == stateHash) {
                String aStateHash = getPreference("LastKnownStateHash", null);
                if (null != aStateHash) {
                    stateHash = aStateHash;
                }
            }
        }
        return stateHash;
    }

    /*
     * Get the current SiteTheme for the application - the loaded theme, if any, is retained for
     * any activities that need it. If no theme is loaded, one is loaded from local storage.
     *
     * The stored theme is keyed by the siteConfig apiHash (or by the state hash in the
     * legacy case); a stored theme with another key is removed.
     *
     * @return the site theme for the application, or null if none is available
     */
    public static SiteTheme getSiteTheme() {
        if (null == siteTheme) {
            // When isUseLegacyNavigation() is true, the entries without the Legacy prefix are
            // used, keyed by siteConfigApiHash. Otherwise the "Legacy" entries are used, keyed by
            // stateHash. The same split applies to links, has-navigation flags and saves.
            if (AppPrefs.isUseLegacyNavigation()) {
                String themeJSON = SiteManager.getPreference("SiteTheme", null);
                if (null != themeJSON) {
                    try {
                        SiteTheme theme = new SiteTheme();

                        // Pretty hairy - we have to have the JSON parser instantiated with an object
                        // mapper in order to parse the object into a JSON tree, instead of into a
                        // class..
                        final JsonFactory jf = new JsonFactory();
                        ObjectMapper om = new ObjectMapper(jf);
                        jf.setCodec(om);
                        JsonParser jp = jf.createParser(themeJSON);
                        JsonNode themeRoot = jp.readValueAsTree();
                        if (null != themeRoot && !themeRoot.isNull()) {
                            // If we cached a theme, it WILL be keyed by apiHash
                            Iterator<String> keys = themeRoot.fieldNames();
                            String key = keys.next(); // first and only
                            // A null siteConfigApiHash field accepts a stored theme under any key,
                            // so a theme can load before the hash is known. The check reads the
                            // field rather than getSiteConfigApiHash(), so a hash that is
                            // persisted but not yet restored does not filter anything here.
                            if (null != key
                                    && (null == siteConfigApiHash || (null != siteConfigApiHash && siteConfigApiHash.equals(key)))) {
                                JsonNode themeNode = themeRoot.get(key);
                                if (null != themeNode && !themeNode.isNull()) {
                                    theme.loadFromJson(themeNode);
                                    siteTheme = theme;
                                    // This re-stores the theme under the current hash.
                                    // getSiteConfigApiHash() may restore the hash from preferences
                                    // at this point, and the entry is then keyed by that hash.
                                    // Listeners are notified only after siteTheme is assigned, so
                                    // a listener that calls getSiteTheme() gets this theme.
                                    saveSiteTheme(themeNode);
                                    theme.notifyListeners();
                                }
                            } else {
                                // if the key isn't the same, it will be replaced with the
                                // next fetch of themes.
                                removePreference("SiteTheme");
                            }
                        }
                    } catch (Exception e) {
                        Log.e(logTag, "Error loading theme data from persistent storage: " + e.toString() + " | " + Arrays.toString(e.getStackTrace()));
                    }
                }
            } else {
                String themeJSON = SiteManager.getPreference("LegacySiteTheme", null);
                if (null != themeJSON) {
                    try {
                        SiteTheme theme = new SiteTheme();
                        // Pretty hairy - we have to have the JSON parser instantiated with an object
                        // mapper in order to parse the object into a JSON tree, instead of into a
                        // class..
                        final JsonFactory jf = new JsonFactory();
                        ObjectMapper om = new ObjectMapper(jf);
                        jf.setCodec(om);
                        JsonParser jp = jf.createParser(themeJSON);
                        JsonNode themeRoot = jp.readValueAsTree();
                        if (null != themeRoot && !themeRoot.isNull()) {
                            // If we cached a theme, it WILL be keyed by stateHash
                            Iterator<String> keys = themeRoot.fieldNames();
                            String key = keys.next(); // first and only
                            if (null != key && (null == stateHash || (null != stateHash && stateHash.equals(key)))) {
                                JsonNode themeNode = themeRoot.get(key);
                                if (null != themeNode && !themeNode.isNull()) {
                                    theme.loadFromJson(themeNode);
                                    siteTheme = theme;
                                    saveSiteTheme(themeNode);
                                    theme.notifyListeners();
                                }
                            } else {
                                // if the key isn't the same, it will be replaced with the
                                // next fetch of themes.
                                removePreference("LegacySiteTheme");
                            }
                        }
                    } catch (Exception e) {
                        Log.e(logTag, "Error loading theme data from persistent storage: " + e.toString() + " | " + Arrays.toString(e.getStackTrace()));
                    }
                }
            }
        }
        return siteTheme;
    }

    // Numeric unread message count, or -1 if unknown.
    public static int getUnreadMessageCount() {
        // This returns -1 in the other navigation mode too, and whenever the stored count does not
        // parse.
        if (AppPrefs.isUseLegacyNavigation()) {
            if (null == unreadMessageCount) {
                unreadMessageCount = getPreference("LastKnownUnreadMessageCount", null);
            }
            if (null != unreadMessageCount) {
                try {
                    return Integer.parseInt(unreadMessageCount);
                } catch (Exception e) {
                    e.toString();
                }
            }
        }
        return -1;
    }

    // support for user menu configurations
    public static Menu getUserMenu() {
        if (AppPrefs.isUseLegacyNavigation()) {
            // This follows the same rule as getNavigationMenu: the stored key becomes userMenuKey.
            if (null == userMenuKey || null == userMenu) {
                String menuJSON = getPreference("UserMenu", null);
                if (null != menuJSON) {
                    try {
                        // Pretty hairy - we have to have the JSON parser instantiated with
                        // an object mapper in order to parse the object into a JSON tree,
                        // instead of into a class..
                        JsonFactory jf = new JsonFactory();
                        ObjectMapper om = new ObjectMapper(jf);
                        jf.setCodec(om);
                        JsonParser jp = jf.createParser(menuJSON);

                        JsonNode menuRoot = jp.readValueAsTree();
                        if (null != menuRoot && !menuRoot.isNull()) {
                            // extract the single key to understand what we are loading
                            Iterator<String> keys = menuRoot.fieldNames();
                            String key = keys.next(); // first and only
                            if (null != key) {
                                JsonNode menuNode = menuRoot.get(key);
                                if (null != menuNode && !menuNode.isNull()) {
                                    Menu menu = Menu.fromJson(menuNode);
                                    userMenuKey = key;
                                    userMenu = menu;
                                }
                            }
                        }
                    } catch (Exception e) {
                        Log.e(logTag, "Error loading user menu data from persistent storage: " + e.toString() + " | " + Arrays.toString(e.getStackTrace()));
                    }
                }
            }
        }
        return userMenu;
    }

    public static boolean isSameSite(String server) {
        // if the server URI shares the same host and path as what
        // we are currently showing return true
        // this handles https/http and any parameters passed
        if (TextUtils.isEmpty(homeUrl) || TextUtils.isEmpty(server)) {
            return false;
        }

        {
            // The first check is plain string equality after the query is removed from both sides.
            String home = UrlUtils.stripQuery(homeUrl);
            String test = UrlUtils.stripQuery(server);
            if (test.equals(home)) {
                return true;
            }
        }

        List<String> homePaths = Uri.parse(homeUrl).getPathSegments();
        List<String> testPaths = Uri.parse(server).getPathSegments();
        // account for case if a site server only has one path component
        // eg https://school.example/mobile
        return testPaths.size() == 1 && !homePaths.isEmpty() && testPaths.get(0).equals(homePaths.get(0));
    }

    /** True when the url, without query and trailing slashes, is the site's home url. */
    public static boolean isHomeUrl(String url) {
        if (TextUtils.isEmpty(homeUrl) || TextUtils.isEmpty(url)) {
            return false;
        }
        return VersionUtils.trimTrailing(UrlUtils.stripQuery(url), "/")
                .equals(VersionUtils.trimTrailing(UrlUtils.stripQuery(homeUrl), "/"));
    }

    // simple preference remove/setter

    public static void removePreference(String key) {
        // When no site preferences file is available, nothing is removed.
        SharedPreferences sitePrefs = AppPrefs.getSitePrefs(prefsName);
        if (null != sitePrefs) {
            SharedPreferences.Editor editor = sitePrefs.edit();
            editor.remove(key);
            editor.apply();
        }
    }

    public static void resetSite() {
        try {
            SharedPreferences appPrefs = AppPrefs.getAppPrefs();
            if (null != appPrefs) {
                SharedPreferences.Editor prefEdit = appPrefs.edit();
                // When the reset target equals the current baseUrl, setBaseUrl returns early
                // without rewriting LastRootServer. In that case this removal stays in effect.
                prefEdit.remove("LastRootServer");
                prefEdit.apply();
            }
            String serverURI = KurogoApplication.getKurogoUrl();
            // This throws even when no Kurogo URL is configured. The error escapes unchecked, and
            // the LastRootServer removal above has already been applied.
            if (!(KgoUrlCreator.getAppUrl != null && KgoUrlCreator.getBaseUrl != null)) {
                throw new Exception("KgoUrlCreator.init() must be called before calling create()");
            }
            MutableUrl site = null;
            if (null != serverURI) {
                site = new MutableUrl(serverURI, KgoUrlCreator.getAppUrl, KgoUrlCreator.getBaseUrl);
            }
            if (null != site) {
                setSite(site);
            }
        } catch (Throwable e) {
            throw sneakyThrow(e);
        }
    }

    public static void saveNavigationGroupLinks(JsonNode linksNode) {
        // linksNode must not be a Java null; only a JSON null node is skipped. Nothing is stored
        // while the relevant hash is null.
        if (!linksNode.isNull()) {
            try {
                final JsonFactory jf = new JsonFactory();
                ObjectMapper om = new ObjectMapper(jf);
                ObjectNode linkRoot = om.createObjectNode();
                if (AppPrefs.isUseLegacyNavigation()) {
                    if (null != SiteManager.getSiteConfigApiHash()) {
                        linkRoot.set(SiteManager.getSiteConfigApiHash(), linksNode);
                        savePreference("NavigationGroupLinks", linkRoot.toString());
                    }
                } else {
                    if (null != SiteManager.getStateHash()) {
                        linkRoot.set(getStateHash(), linksNode);
                        savePreference("LegacyNavigationGroupLinks", linkRoot.toString());
                    }
                }
            } catch (Exception e) {
                Log.e(logTag, "Error saving navigation group links: " + e.toString());
            }
        }
    }

    public static void saveSiteInfo() {
        try {
            JSONObject obj = new JSONObject();
            // org.json's put with a null value removes the key. A null title is therefore left
            // out, and the constructor's getString("title") then throws and skips restoring
            // homeUrl. A null homeUrl is also left out, and the constructor falls back to the
            // Kurogo URL.
            obj.put("baseURL", baseUrl);
            obj.put("title", title);
            obj.put("homeURL", homeUrl);
            obj.put("authority", authority);
            obj.put("authfailedURL", authFailedUrl);
            if (null != deployHash) {
                obj.put("deployHash", deployHash);
            }
            savePreference("SiteInfo", obj.toString());
        } catch (Exception e) {
            final String msg = "Error saving site info";
            Log.w(logTag, msg + ": " + e.getMessage());
        }
    }

    /**
     * Stores the theme data keyed by the current hash.
     */
    public static void saveSiteTheme(JsonNode themeNode) {
        // themeNode must not be a Java null. Nothing is stored while the relevant hash is null,
        // and the stored form is {"hash": theme}.
        if (!themeNode.isNull()) {
            try {
                final JsonFactory jf = new JsonFactory();
                ObjectMapper om = new ObjectMapper(jf);
                ObjectNode themeRoot = om.createObjectNode();
                if (AppPrefs.isUseLegacyNavigation()) {
                    if (null != SiteManager.getSiteConfigApiHash()) {
                        themeRoot.set(SiteManager.getSiteConfigApiHash(), themeNode);
                        savePreference("SiteTheme", themeRoot.toString());
                    }
                } else {
                    if (null != SiteManager.getStateHash()) {
                        themeRoot.set(getStateHash(), themeNode);
                        savePreference("LegacySiteTheme", themeRoot.toString());
                    }
                }
            } catch (Exception e) {
                Log.e(logTag, "Error saving theme data: " + e.toString());
            }
        }
    }
    // setters

    // Even if site is not configured, base URL is set because the base URL can be
    // successfully queried for site configuration info.

    public static void setBaseUrl(String baseUrl) throws MalformedURLException {
        if (TextUtils.isEmpty(baseUrl)) {
            // This is not fatal

            // Clear members that depend on previous site state
            prefsName = null;
            SiteManager.baseUrl = null;
            homeUrl = null;
            deployHash = null;
            stateHash = null;
            siteConfigApiHash = null;
            userMenuKey = null;
            navigationMenuKey = null;
            unreadMessageCount = null;
            title = null;
            navigationMenu = null;
            siteTheme = null;
            siteHomeHasNavigation = null;
            navigationGroupLinks = null;
            userMenu = null;
            authority = null;
            // authFailedUrl is reset to an empty string rather than null, matching its initial
            // value.
            authFailedUrl = "";
            pendingSiteKey = null;
            messagingModuleId = null;
            navbarImageUrl = null;
            menuListeners.clear();
            Log.e(logTag, "Empty base URL cleared site state");
        }

        // Validation happens before anything is assigned, so a malformed URL throws
        // MalformedURLException and leaves the current site in place. An empty or null value is
        // the exception: it has already cleared the state above, and it still throws here.
        new URL(baseUrl); // force validation
        if (baseUrl != null) {
            // clean up URL
            baseUrl = VersionUtils.trimTrailing(baseUrl, "/");
            // If the URL is unchanged, the caches are kept and LastRootServer is not rewritten.
            // The constructor still reloads title and homeUrl afterwards.
            if (baseUrl.equals(SiteManager.baseUrl)) {
                // same site, nothing to change
                return;
            }

            // Remember this server as the last root server
            if (!TextUtils.isEmpty(baseUrl)) {
                AppPrefs.rootServer = baseUrl;
                AppPrefs.putAppPref("LastRootServer", baseUrl);
            }

            // Set members that depend on site base URL.
            SiteManager.baseUrl = baseUrl;
            Uri uri = Uri.parse(baseUrl);
            StringBuilder prefsNameBuilder = new StringBuilder(UrlUtils.getHostAndPort(uri).replace(':', '-'));
            String path = uri.getPath();
            if (null != path && !TextUtils.isEmpty(path)) {
                prefsNameBuilder.append("_");
                prefsNameBuilder.append(VersionUtils.trimTrailing(path, "/").replace("/", "-"));
            }

            prefsName = prefsNameBuilder.toString();

            // These caches were read from the previous site's preferences, so they are cleared.
            // The lazy getters then reload them from the new prefsName. Title, homeUrl and
            // authority are not reset here; the constructor reloads them from SiteInfo.
            messagingModuleId = null;
            stateHash = null;
            deployHash = null;
            siteConfigApiHash = null;
            userMenuKey = null;
            navigationMenuKey = null;
            unreadMessageCount = null;
            siteHomeHasNavigation = null;
            siteTheme = null;
            userMenu = null;
            navigationMenu = null;
            navigationGroupLinks = null;
            navbarImageUrl = null;
        }
    }

    public static void setDeployHash(String deployHash) {
        // A null argument still triggers everything while the field is null. An equal hash is a
        // no-op. The hash is persisted only in the first navigation mode, but cache clearing and
        // the hello request run in both.
        if (null == SiteManager.deployHash
                || (null != SiteManager.deployHash && !SiteManager.deployHash.equals(deployHash))) {
            SiteManager.deployHash = deployHash;
            if (AppPrefs.isUseLegacyNavigation()) {
                savePreference("LastKnownDeployHash", SiteManager.deployHash);
            }

            CacheChecker.clearCaches(KurogoApplication.instance);

            if (!HelloRequest.loading) {
                new HelloTask(KurogoApplication.instance.resumedPage).execute();
            }
            if (AppPrefs.isUseLegacyNavigation()) {
                new SitesRequest().enqueue();
            }
        }
    }

    public static void addMenuListener(MenuListener menuListener) {
        if (null != menuListener) {
            // Duplicates are detected with equals. The initial bind may load both menus from
            // preferences, and it passes null when no menu is known.
            if (!menuListeners.contains(menuListener)) {
                menuListeners.add(menuListener);
            }
            // fire an "initial-bind" event in case we already have the data; a screen that
            // registered before the first hello dropped its first bind, so it is bound again
            menuListener.navigationMenuUpdate(getNavigationMenu());
            menuListener.userMenuUpdate(getUserMenu());
        }
    }

    public static void setNavigationMenuKey(String menuKey) {
        if (AppPrefs.isUseLegacyNavigation()) {
            // The key is set before the request, so a repeat call with the same key does not
            // enqueue a second fetch.
            if (null == navigationMenuKey || (null != navigationMenuKey && !navigationMenuKey.equals(menuKey))) {
                navigationMenuKey = menuKey;
                if (null != navigationMenu) {
                    // invalidate
                    removePreference("NavigationMenu");
                }
                new MenuRequest("navigation").enqueue();
            }
        }
    }

    public static void setNavigationMenu(Menu menu) {
        SiteManager.navigationMenu = menu;

        if (menuListeners.size() > 0) {
            for (MenuListener menuListener : menuListeners) {
                // skip null entries
                if (null != menuListener) {
                    menuListener.navigationMenuUpdate(SiteManager.navigationMenu);
                }
            }
        } else {
            Log.w(logTag, "Navigation menu data updated - no listeners");
        }
    }

    public static void setSiteConfigApiHash(String apiHash) {
        if (AppPrefs.isUseLegacyNavigation()) {
            // A null hash is ignored. On a change, cached entries are removed only if the matching
            // value is already in memory. A stored entry under the old key is otherwise rejected
            // on its next load, because the keys differ.
            if (null != apiHash
                    && (null == siteConfigApiHash
                    || (null != siteConfigApiHash && !apiHash.equals(siteConfigApiHash)))) {
                siteConfigApiHash = apiHash;
                savePreference("LastKnownSiteConfigAPIHash", siteConfigApiHash);
                // Remove cached data keyed by stored key
                if (null != siteTheme) {
                    removePreference("SiteTheme");
                }
                if (null != siteHomeHasNavigation) {
                    removePreference("LastKnownSiteHomeHasNavigation");
                }
                // Fire the request to get the new data to store
                new SiteConfigRequest().enqueue();
            }
        }
    }

    // Navigation needs to be kept in sync with has navigation
    public static void setSiteHomeHasNavigation(String aHasNavigation) {
        if (null != aHasNavigation
                && (null == siteHomeHasNavigation
                || (null != siteHomeHasNavigation && !aHasNavigation.equals(siteHomeHasNavigation)))) {
            // The flag is assigned before it is saved, so a save failure still leaves the new
            // value in memory and the page is still refreshed.
            siteHomeHasNavigation = aHasNavigation;
            try {
                JsonFactory jf = new JsonFactory();
                ObjectMapper om = new ObjectMapper(jf);
                ObjectNode hasNavRoot = om.createObjectNode();
                if (AppPrefs.isUseLegacyNavigation()) {
                    hasNavRoot.put(SiteManager.getSiteConfigApiHash(), SiteManager.siteHomeHasNavigation);

                    savePreference("LastKnownSiteHomeHasNavigation", hasNavRoot.toString());
                } else {
                    hasNavRoot.put(SiteManager.getStateHash(), SiteManager.siteHomeHasNavigation);

                    savePreference("LastKnownLegacySiteHomeHasNavigation", hasNavRoot.toString());
                }
            } catch (Exception e) {
                Log.e(logTag, "Error saving SiteHomeHasNavigation: " + e.toString());
            }
            androidx.appcompat.app.AppCompatActivity activity = KurogoApplication.instance.resumedPage;
            if (activity instanceof ModuleActivity) {
                ((ModuleActivity) activity).updateNavigation();
            }
        }
    }

    // simple preference setter

    public static void savePreference(String key, String value) {
        // When no site preferences file is available, the write is silently dropped. apply()
        // writes asynchronously.
        SharedPreferences sitePrefs = AppPrefs.getSitePrefs(prefsName);
        if (null != sitePrefs) {
            SharedPreferences.Editor editor = sitePrefs.edit();
            editor.putString(key, value);
            editor.apply();
        }
    }

    public static void setStateHash(String hash) {
        // Setting the same hash again does nothing. In the first mode the hash is persisted and
        // the device re-registers. In the other mode the hash lives only in memory and a hello
        // task runs instead. Both skip the request while a hello request is loading.
        if (null == stateHash || (null != stateHash && !stateHash.equals(hash))) {
            if (AppPrefs.isUseLegacyNavigation()) {
                stateHash = hash;

                savePreference("LastKnownStateHash", stateHash);

                if (!HelloRequest.loading) {
                    new DeviceRegistrationRequest(
                            KurogoApplication.instance,
                            "register")
                            .enqueue();
                }
            } else {
                stateHash = hash;

                if (!HelloRequest.loading) {
                    new HelloTask(KurogoApplication.instance.resumedPage).execute();
                }
            }
        }
    }

    @Override
    public String toString() {
        // baseUrl is the static field, so every instance reports the current site.
        return (this.baseUrl != null ? this.baseUrl : "NO BASE URL")
                + " (" + super.toString() + ")";
    }

    // Rethrows any throwable without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

}
