/*
 * Reads and writes the app's SharedPreferences in three scopes: one global file, one file per
 * server derived from the last app URL, and one file per site id. Server-scoped calls go through
 * getUrlHash(), which depends on getLastAppUrl(), so the server file in use follows whichever URL
 * is cached first. Several derived values are cached lazily in static volatile fields. Once set,
 * they are not reloaded from storage, so later writes to the files do not change them. Every
 * method reaches storage through KurogoApplication.appContext, which must be set before any of
 * them runs.
 */
package app.config;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;

import app.util.UrlUtils;
import app.util.VersionUtils;

import edu.mbl.m.R;

import welbemex.kurogo.application.KurogoApplication;

import org.json.JSONObject;

public class AppPrefs {
    public static final String TAG = AppPrefs.class.getSimpleName();
    public static volatile String externalLinkAnalytics = null;
    public static volatile String appVersion = null;
    public static volatile String cachedSiteId = null;
    /**
     * Set once by getUserAgent() to "large" or "small".
     */
    public static String deviceSizeClass = null;
    public static volatile String lastAppUrl = null;
    public static volatile String packageName = null;
    public static volatile String rootServer = null;
    public static volatile String siteIdsJson = null;
    /**
     * Held as the text "true" or "false"; null means not yet loaded, see isUseLegacyNavigation().
     */
    public static volatile String useLegacyNavigation = null;
    /**
     * Built once by getUserAgent() and reused for the rest of the process.
     */
    public static volatile String userAgent = null;

    /**
     * Cached on first call; it prefixes every preference file name below.
     */
    public static String getPackageName() {
        if (packageName == null) {
            packageName = KurogoApplication.appContext.getPackageName();
        }
        return packageName;
    }

    /**
     * When getUrlHash() returns null, the concatenated name ends in the text "null", so this still
     * reads that file instead of returning defaultValue at once, unlike getAppPrefs().
     */
    public static String getAppPref(String key, String defaultValue) {
        SharedPreferences appPrefs = KurogoApplication.appContext.getSharedPreferences(getPackageName() + ".AppPrefs." + getUrlHash(), Context.MODE_PRIVATE);
        return appPrefs != null ? appPrefs.getString(key, defaultValue) : defaultValue;
    }

    /**
     * Returns null when no server hash can be derived, and putAppPref() then skips the write.
     */
    public static SharedPreferences getAppPrefs() {
        if (getUrlHash() != null) {
            return KurogoApplication.appContext.getSharedPreferences(getPackageName() + ".AppPrefs." + getUrlHash(), Context.MODE_PRIVATE);
        }
        return null;
    }

    /**
     * Resolved once: the stored global "LastAppUrl", else the application's Kurogo URL; while the
     * cache is set, later stored values are not seen.
     */
    public static String getLastAppUrl() {
        if (lastAppUrl == null) {
            lastAppUrl = getGlobalString("LastAppUrl", null);
            if (lastAppUrl == null) {
                lastAppUrl = KurogoApplication.getKurogoUrl();
            }
        }
        return lastAppUrl;
    }

    public static String getAppName() {
        return KurogoApplication.appContext.getResources().getString(R.string.app_name);
    }

    /**
     * Result looks like base agent + " KurogoVersion/2.11 (Kurogo Android)
     * KurogoOSVersion/<release> KurogoAppVersion/<versionName> (<package>)", with "Kurogo Android
     * Tablet" for large screens.
     */
    public static String getUserAgent() {
        if (userAgent == null) {
            KurogoApplication kurogoApplicationContext = KurogoApplication.appContext;
            if (deviceSizeClass == null) {
                // Size class derived from the screen layout
                int sizeClass = ((kurogoApplicationContext.getResources().getConfiguration().screenLayout & 4) > 0 ? 2 : 1) - 1;
                if (sizeClass != 0) {
                    if (sizeClass == 1) {
                        deviceSizeClass = "large";
                    }
                } else {
                    deviceSizeClass = "small";
                }
            }
            String platform = deviceSizeClass.equals("large") ? "Kurogo Android Tablet" : "Kurogo Android";
            StringBuilder stringBuilder = new StringBuilder().append(kurogoApplicationContext.getUserAgent())
                    .append(" KurogoVersion/2.11").append(" (").append(platform).append(")")
                    .append(" KurogoOSVersion/").append(Build.VERSION.RELEASE).append(" KurogoAppVersion/");
            PackageManager packageManager = KurogoApplication.appContext.getPackageManager();
            String version = "Unknown";
            try {
                version = packageManager.getPackageInfo(KurogoApplication.appContext.getPackageName(), 0).versionName;
            } catch (PackageManager.NameNotFoundException e) {
                // version stays "Unknown"
            }
            userAgent = stringBuilder.append(version).append(" (").append(getPackageName()).append(")").toString();
        }
        return userAgent;
    }

    /**
     * A stored null is treated like a missing key, so defaultValue comes back in both cases.
     */
    public static String getGlobalString(String key, String defaultValue) {
        SharedPreferences globalPrefs = KurogoApplication.appContext.getSharedPreferences(getPackageName() + ".GlobalPrefs", Context.MODE_PRIVATE);
        String value = defaultValue;
        if (globalPrefs != null) {
            String stored = globalPrefs.getString(key, null);
            if (stored != null) {
                value = stored;
            }
        }
        return value;
    }

    public static boolean getGlobalBoolean(String key, boolean defaultValue) {
        SharedPreferences globalPrefs = KurogoApplication.appContext.getSharedPreferences(getPackageName() + ".GlobalPrefs", Context.MODE_PRIVATE);
        return globalPrefs != null ? globalPrefs.getBoolean(key, defaultValue) : defaultValue;
    }

    public static SharedPreferences getGlobalPrefs() {
        return KurogoApplication.appContext.getSharedPreferences(getPackageName() + ".GlobalPrefs", Context.MODE_PRIVATE);
    }

    // Host and port of the last app URL, with ':' replaced so it fits a prefs file name
    public static String getUrlHash() {
        // Any exception from parsing or from getHostAndPort yields null, as with no URL; e.g.
        // "host:8080" becomes "host-8080".
        try {
            if (getLastAppUrl() != null) {
                return "" + UrlUtils.getHostAndPort(Uri.parse(getLastAppUrl())).replace(':', '-');
            }
        } catch (Exception e) {
            e.toString();
        }
        return null;
    }

    /**
     * Cached after the first read; falls back to the Kurogo URL when the server file has no
     * "LastRootServer".
     */
    public static String getRootServer() {
        if (rootServer == null) {
            rootServer = getAppPref("LastRootServer", KurogoApplication.getKurogoUrl());
        }
        return rootServer;
    }

    /**
     * Only the raw JSON text is cached; each call parses a new JSONObject. Returns null when
     * nothing is stored and an empty object when the text fails to parse.
     */
    public static JSONObject getSiteIds() {
        if (siteIdsJson == null) {
            siteIdsJson = getAppPref("SiteIdsList", null);
        }
        JSONObject siteIds;
        try {
            if (siteIdsJson != null) {
                siteIds = new JSONObject(siteIdsJson);
            } else {
                siteIds = null;
            }
        } catch (Exception e) {
            siteIds = new JSONObject();
            e.toString();
        }
        return siteIds;
    }

    /**
     * One file per site id, with the id used in the file name as passed.
     */
    public static SharedPreferences getSitePrefs(String siteId) {
        return KurogoApplication.appContext.getSharedPreferences(getPackageName() + ".SitePrefs." + siteId, Context.MODE_PRIVATE);
    }

    /**
     * apply() writes to disk asynchronously, while reads through the same SharedPreferences see
     * the new value at once.
     */
    public static void putAppPref(String key, String value) {
        SharedPreferences appPrefs = getAppPrefs();
        if (appPrefs != null) {
            SharedPreferences.Editor edit = appPrefs.edit();
            edit.putString(key, value);
            edit.apply();
        }
    }

    /**
     * Acts only on a non-null version that differs from the cached one, so repeating the same
     * version does nothing. A compareVersions("2.12.9", version) result of zero or more sets
     * legacy navigation to "false"; a negative result sets "true".
     */
    public static void setAppVersion(String serverVersion) {
        if (serverVersion != null && !serverVersion.equals(appVersion)) {
            appVersion = serverVersion;
            if (VersionUtils.compareVersions("2.12.9", appVersion) >= 0) {
                setUseLegacyNavigation(String.valueOf(false));
            } else {
                setUseLegacyNavigation(String.valueOf(true));
            }
        }
    }

    public static void putGlobalString(String key, String value) {
        SharedPreferences globalPrefs = KurogoApplication.appContext.getSharedPreferences(getPackageName() + ".GlobalPrefs", Context.MODE_PRIVATE);
        if (globalPrefs != null) {
            SharedPreferences.Editor edit = globalPrefs.edit();
            edit.putString(key, value);
            edit.apply();
        }
    }

    public static void putGlobalBoolean(String key, boolean value) {
        SharedPreferences globalPrefs = KurogoApplication.appContext.getSharedPreferences(getPackageName() + ".GlobalPrefs", Context.MODE_PRIVATE);
        if (globalPrefs != null) {
            SharedPreferences.Editor edit = globalPrefs.edit();
            edit.putBoolean(key, value);
            edit.apply();
        }
    }

    /**
     * A null argument leaves the cached value as it was, and a "true" value lasts only for this
     * process.
     */
    public static void setUseLegacyNavigation(String serverUseLegacy) {
        if (serverUseLegacy != null) {
            useLegacyNavigation = serverUseLegacy;
            // Only the "false" setting is persisted
            if (!Boolean.valueOf(useLegacyNavigation).booleanValue()) {
                putAppPref("UseLegacyNavigation", useLegacyNavigation);
            }
        }
    }

    /**
     * Trace: with nothing cached, a missing or "true" stored value returns true without caching; a
     * stored "false" is cached and the last line returns !false = true. With "true" cached by
     * setUseLegacyNavigation(), the result is !true = false.
     */
    public static boolean isUseLegacyNavigation() {
        if (useLegacyNavigation == null) {
            String storedValue = getAppPref("UseLegacyNavigation", null);
            if (storedValue == null) {
                return true;
            }
            if (Boolean.valueOf(storedValue).booleanValue()) {
                return true;
            }
            useLegacyNavigation = storedValue;
        }
        return Boolean.valueOf(useLegacyNavigation).booleanValue() ^ true;
    }
}
