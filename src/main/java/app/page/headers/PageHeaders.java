/*
 * Reads the X-Kurogo page headers of a response into a PageHeaders value and uses them in two
 * ways. applyHeaders pushes the site-wide values, such as state hashes, unread count, app version
 * and device key, into SiteManager and AppPrefs. It writes only values that are non-empty and
 * differ from what is held. cachePage stores a response's values in the static cache under the
 * URL's MutableUrl form, and getCachedPage looks them up the same way, so both need KgoUrlCreator
 * initialized first. The class is Parcelable, writing eleven strings and two flag bytes in one
 * fixed order that the private Parcel constructor reads back.
 */
package app.page.headers;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import app.config.AppPrefs;
import app.links.KgoUrlCreator;
import app.links.MutableUrl;
import app.location.theme.SiteManager;

import okhttp3.Response;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PageHeaders implements Parcelable {
    public static final String TAG = PageHeaders.class.getSimpleName();
    public volatile String title;
    public volatile String device;
    public volatile String version;
    public volatile String module;
    public volatile String command;
    public volatile String navigationGroup;
    public volatile String stateHash;
    public volatile String navigationMenuApiHash;
    public volatile String userMenuApiHash;
    public volatile String siteConfigApiHash;
    public volatile String unreadMessageCount;
    public volatile boolean pullToRefresh;
    public volatile boolean refreshOnReturn;

    /**
     * Leaves every string null and both flags false until fromHeaders fills them in.
     */
    public PageHeaders(){}
    /**
     * Keyed by the string MutableUrl.getUrl() returns for a page URL. It is a plain HashMap,
     * and nothing in this class removes entries.
     */
    public static final HashMap<String, PageHeaders> cache = new HashMap<>();
    /**
     * Only the first value of a repeated header is used; a missing key or an empty list gives
     * null.
     */
    public static String getHeaderValue(Map<String, List<String>> headers, String key){
        List<String> list = headers.get(key);
        if (list != null && list.size() > 0) {
            return list.get(0);
        }
        return null;
    }

    /**
     * True only when the first value is exactly "1" or "true"; "TRUE", "yes" or a missing header
     * give false.
     */
    public static boolean parseBooleanHeader(Map<String, List<String>> headers, String key){
        boolean value = false;
        List<String> list = headers.get(key);

        if (list != null && list.size() > 0) {
            String rawVal = list.get(0);
            if (rawVal.equals("1") || rawVal.equals("true")){
                value = true;
            }
        }

        return value;
    }

    public static PageHeaders fromHeaders (Map<String,List<String>> headers){
        if (headers != null){
            PageHeaders pageHeaders = new PageHeaders();
            // The title is URL-decoded, so "Campus%20Map" becomes "Campus Map"; without the header
            // it stays null and is not decoded.
            pageHeaders.title = headers.containsKey("X-Kurogo-Page-Title")
                ? Uri.decode(getHeaderValue(headers, "X-Kurogo-Page-Title"))
                : null;
            pageHeaders.device = getHeaderValue(headers,"X-Kurogo-Device");
            pageHeaders.version = getHeaderValue(headers,"X-Kurogo-Version");
            pageHeaders.module = getHeaderValue(headers,"X-Kurogo-Page-Module");
            pageHeaders.command = getHeaderValue(headers,"X-Kurogo-Page-Command");
            pageHeaders.navigationGroup = getHeaderValue(headers, "X-Kurogo-Page-NavigationGroup");
            pageHeaders.stateHash = getHeaderValue(headers,"X-Kurogo-Page-StateHash");
            pageHeaders.navigationMenuApiHash = getHeaderValue(headers,"X-Kurogo-Page-NavigationMenuAPIHash");
            pageHeaders.userMenuApiHash = getHeaderValue(headers,"X-Kurogo-Page-UserMenuAPIHash");
            pageHeaders.siteConfigApiHash = getHeaderValue(headers,"X-Kurogo-Page-SiteConfigAPIHash");
            pageHeaders.unreadMessageCount = getHeaderValue(headers,"X-Kurogo-Page-UnreadMessageCount");
            // Example: PullToRefresh "1" sets the flag, while "0" or an absent header leaves it
            // false.
            pageHeaders.pullToRefresh = headers.containsKey("X-Kurogo-Page-PullToRefresh")
                && parseBooleanHeader(headers,"X-Kurogo-Page-PullToRefresh");
            pageHeaders.refreshOnReturn = headers.containsKey("X-Kurogo-Page-RefreshOnReturn")
                && parseBooleanHeader(headers,"X-Kurogo-Page-RefreshOnReturn");
            return pageHeaders;
        } else {
            // A null header map gives null, which applyHeaders treats as nothing to do.
            return null;
        }
    }

    /**
     * Throws, unchecked, when KgoUrlCreator is not initialized, even for a null url. Otherwise a
     * null or uncached url returns null.
     */
    public static PageHeaders getCachedPage(String url){
        try {
            if (!(KgoUrlCreator.getAppUrl != null && KgoUrlCreator.getBaseUrl != null)) {
                throw new Exception("KgoUrlCreator.init() must be called before calling create()");
            }
            MutableUrl link = url == null ? null : new MutableUrl(url, KgoUrlCreator.getAppUrl, KgoUrlCreator.getBaseUrl);
            // The URL is rebuilt through MutableUrl so the lookup key matches what cachePage
            // stored.
            if (link != null && cache.containsKey(link.getUrl())){
                return cache.get(link.getUrl());
            } else {
                return null;
            }
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    public static void applyHeaders (Map<String,List<String>> headers){
        PageHeaders pageHeaders = PageHeaders.fromHeaders(headers);
        if (pageHeaders != null){
            // Each value below is written only when present and different from the current one, so
            // repeated equal headers cause no setter calls.
            if (!TextUtils.isEmpty(pageHeaders.stateHash) && !pageHeaders.stateHash.equals(SiteManager.getStateHash())) {
                SiteManager.setStateHash(pageHeaders.stateHash);
            }
            if (!TextUtils.isEmpty(pageHeaders.navigationMenuApiHash)) {
                String navigationMenuApiHash = pageHeaders.navigationMenuApiHash;
                // When no key is held yet, the stored one is loaded first (with the stored menu),
                // so the comparison below does not run against null.
                if (SiteManager.navigationMenuKey == null) {
                    SiteManager.getNavigationMenu();
                }
                if (!navigationMenuApiHash.equals(SiteManager.navigationMenuKey)) {
                    SiteManager.setNavigationMenuKey(pageHeaders.navigationMenuApiHash);
                }
            }
            if (!TextUtils.isEmpty(pageHeaders.userMenuApiHash)) {
                String userMenuApiHash = pageHeaders.userMenuApiHash;
                // Same load-then-compare order as the navigation menu key.
                if (SiteManager.userMenuKey == null) {
                    SiteManager.getUserMenu();
                }
                if (!userMenuApiHash.equals(SiteManager.userMenuKey)) {
                    SiteManager.setUserMenuKey(pageHeaders.userMenuApiHash);
                }
            }
            if (!TextUtils.isEmpty(pageHeaders.siteConfigApiHash) && !pageHeaders.siteConfigApiHash.equals(SiteManager.getSiteConfigApiHash())) {
                SiteManager.setSiteConfigApiHash(pageHeaders.siteConfigApiHash);
            }
            // Example: "4" against a current 3 is written, while "-1", or "4" when the count is
            // already 4, is skipped. A non-number like "abc" throws inside the try and is ignored.
            try {
                if (!TextUtils.isEmpty(pageHeaders.unreadMessageCount)) {
                    int newVal = Integer.parseInt(pageHeaders.unreadMessageCount);
                    if (newVal >= 0 && (newVal != SiteManager.getUnreadMessageCount())) {
                        // The header string, not the parsed int, is what gets stored.
                        SiteManager.setUnreadMessageCount(pageHeaders.unreadMessageCount);
                    }
                }
            } catch (Exception ignored) {}
            // The version is compared with AppPrefs.appVersion directly but stored through its
            // setter.
            if (!TextUtils.isEmpty(pageHeaders.version) && !pageHeaders.version.equals(AppPrefs.appVersion)) {
                AppPrefs.setAppVersion(pageHeaders.version);
            }
            // the device key is the one sent back in the X-Kurogo-Device request header
            if (!TextUtils.isEmpty(pageHeaders.device) && !pageHeaders.device.equals(SiteManager.pendingSiteKey)) {
                // Assigned straight to the field rather than through a setter.
                SiteManager.pendingSiteKey = pageHeaders.device;
            }
        }
    }

    /**
     * A later response for the same URL replaces the earlier entry, and a null url caches nothing.
     * The initialization check runs only after the headers have been parsed into a value.
     */
    public static void cachePage(Response response, String url) {
        try {
            PageHeaders pageHeaders = PageHeaders.fromHeaders(response.headers().toMultimap());
            if (pageHeaders != null) {
                if (!(KgoUrlCreator.getAppUrl != null && KgoUrlCreator.getBaseUrl != null)) {
                    throw new Exception("KgoUrlCreator.init() must be called before calling create()");
                }
                MutableUrl link = url == null
                        ? null
                        : new MutableUrl(
                            url,
                            KgoUrlCreator.getAppUrl,
                            KgoUrlCreator.getBaseUrl
                        );
                if (link != null){
                    cache.put(
                        link.getUrl(),
                        pageHeaders
                    );
                    link.getUrl();
                }
            }
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }
    public static final Parcelable.Creator<PageHeaders> CREATOR = new Parcelable.Creator<PageHeaders>() {
        @Override
        public PageHeaders createFromParcel(Parcel source) {
            return new PageHeaders(source);
        }

        @Override
        public PageHeaders[] newArray(int size) {
            return new PageHeaders[size];
        }
    };

    @Override
    public int describeContents() {
        // Zero, since no file descriptors are written.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Field order here must match the Parcel constructor exactly, because parcel data carries
        // no names; a new field must go into both at the same position.
        dest.writeString(this.title);
        dest.writeString(this.device);
        dest.writeString(this.version);
        dest.writeString(this.module);
        dest.writeString(this.command);
        dest.writeString(this.navigationGroup);
        dest.writeString(this.stateHash);
        dest.writeString(this.navigationMenuApiHash);
        dest.writeString(this.userMenuApiHash);
        dest.writeString(this.siteConfigApiHash);
        dest.writeString(this.unreadMessageCount);
        // Each boolean goes out as one byte, 1 or 0, and is read back as true for any non-zero
        // byte.
        dest.writeByte(this.pullToRefresh ? (byte) 1 : (byte) 0);
        dest.writeByte(this.refreshOnReturn ? (byte) 1 : (byte) 0);
    }

    /**
     * Called only by CREATOR, to rebuild an instance from a parcel written by writeToParcel.
     */
    private PageHeaders(Parcel in) {
        this.title = in.readString();
        this.device = in.readString();
        this.version = in.readString();
        this.module = in.readString();
        this.command = in.readString();
        this.navigationGroup = in.readString();
        this.stateHash = in.readString();
        this.navigationMenuApiHash = in.readString();
        this.userMenuApiHash = in.readString();
        this.siteConfigApiHash = in.readString();
        this.unreadMessageCount = in.readString();
        this.pullToRefresh = in.readByte() != 0;
        this.refreshOnReturn = in.readByte() != 0;
    }

    // Rethrows any throwable without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
