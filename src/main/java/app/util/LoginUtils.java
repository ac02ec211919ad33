/*
 * Helpers for the login flow driven by _kgologin_ query parameters. prepareLoginUrl records the
 * from URL and referer in the global preferences, adds missing referer and return-URL parameters
 * to the link, and returns the absolute login URL. saveRefererUrl takes the referer from the
 * navigation parent, the current fragment's url argument or the module parent. On return,
 * createExtrasBundle turns a URL's query parameters into a Bundle that isLoginSuccess and
 * getDecodedExtra read, and clearSavedLoginKeys drops the stored opt-in and encrypted entries for
 * an authority.
 */
package app.util;

import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import androidx.fragment.app.Fragment;

import edu.mbl.m.R;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

import kotlin.jvm.functions.Function0;

import app.browser.LoginFragment;
import app.browser.OptInDialog;
import app.browser.ReloadableFragment;
import app.config.AppPrefs;
import app.config.LoginReturn;
import app.fragment.ModuleNavigator;
import app.links.KgoUrlCreator;
import app.links.LinkInfo;
import app.links.MutableLink;
import app.links.MutableUrl;

import welbemex.kurogo.activity.ModuleActivity;
import welbemex.kurogo.login.EncryptService;
import welbemex.kurogo.login.EncryptServiceV23;

public class LoginUtils {

    public static final String TAG = "p";

    /**
     * Success only when _kgologin_status parses to 1: "1" gives true, "0" or a missing key gives
     * false, and a non-numeric value throws NumberFormatException.
     */
    public static boolean isLoginSuccess(Bundle bundle) {
        boolean success = false;

        if (bundle.containsKey("_kgologin_status")) {
            String status = bundle.getString("_kgologin_status");
            if (status != null && Integer.valueOf(status).intValue() == 1) {
                success = true;
            }

        }
        return success;
    }

    /**
     * URL-decodes the value as UTF-8, so a%20b becomes a b; a missing key or a malformed escape
     * such as %zz yields null.
     */
    public static String getDecodedExtra(Bundle bundle, String key) {
        if (!bundle.containsKey(key)) return null;
        try {
            return URLDecoder.decode(bundle.getString(key), "utf-8");
        } catch (UnsupportedEncodingException | IllegalArgumentException e) {
            e.printStackTrace();
            Log.e(TAG, "error decoding " + bundle.getString(key));
            return null;
        }
    }

    /**
     * Same decoding as getDecodedExtra, but it reads a link parameter.
     */
    public static String getDecodedParam(MutableLink mutableLink, String key) {
        if (!mutableLink.hasParam(key)) return null;
        try {
            return URLDecoder.decode(mutableLink.getParam(key), "utf-8");
        } catch (UnsupportedEncodingException | IllegalArgumentException e) {
            e.printStackTrace();
            Log.e(TAG, "error decoding " + mutableLink.getParam(key));
            return null;
        }
    }

    /**
     * Removes both the opt-in entry and the encrypted copy keyed by the encryption service's TAG
     * plus the same key; the service is picked by API level, so it must match the one that stored
     * the value.
     */
    public static void clearSavedLoginKeys(SharedPreferences sharedPreferences, String authority) {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        String prefKey = OptInDialog.prefKeyFor(authority);
        editor.remove(prefKey);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            editor.remove(EncryptServiceV23.TAG + prefKey);
        } else {
            editor.remove(EncryptService.TAG + prefKey);
        }
        editor.apply();
    }

    public static String saveRefererUrl(ModuleActivity activity, MutableLink link) {
        String refererUrl = "";

        SharedPreferences.Editor globalPrefs = AppPrefs.getGlobalPrefs().edit();
        Fragment currentFragment = activity.getCurrentFragment();
        int backStackCount = activity.getSupportFragmentManager().getBackStackEntryCount();
        // On the root screen, outside the login fragment, no referer is kept: the stored one is
        // removed, the toolbar is tagged, and an empty string is returned.
        if (backStackCount == 0 && !(currentFragment instanceof LoginFragment)) {
            globalPrefs.remove("_kgologin_referer_url").apply();
            activity.getToolbar().setTag(R.id.loginLoader, true);
            return refererUrl;
        }
        // During a relaunch the stored referer is cleared first, so a stale one is not left behind
        // when none is found below.
        if (ModuleNavigator.relaunching) {
            globalPrefs.remove("_kgologin_referer_url").apply();
        }
        if (currentFragment != null) {
            // Sources are tried in order: the navigation parent named in the link, then the
            // fragment's url argument, then the module parent of the current fragment.
            if (link.hasParam("_kgourl_navigationparent")) {
                MutableLink parentLink = ModuleNavigator.getParentUrl(link);
                if (parentLink != null) {
                    refererUrl = ((MutableUrl)parentLink).getAbsoluteUrl();
                }
            }
            if (TextUtils.isEmpty(refererUrl)) {
                Bundle args = currentFragment.getArguments();
                if (args != null && args.containsKey("url")) {
                    refererUrl = args.getString("url");
                } else {
                    LinkInfo linkInfo = ModuleNavigator.getModuleParentUrl((ReloadableFragment) currentFragment);
                    if (linkInfo != null) {
                        refererUrl = linkInfo.getAbsoluteUrl();
                    }
                }
            }
        }
        // Only a non-empty referer is stored; outside a relaunch an empty result leaves the
        // earlier stored value in place.
        if (!TextUtils.isEmpty(refererUrl)) {
            globalPrefs.putString("_kgologin_referer_url", refererUrl).apply();
        }
        return refererUrl;
    }

    public static boolean hasLoginAction(MutableLink link) {
        return link != null && link.hasParam("_kgologin_action");
    }

    public static boolean isNativeBrowserInternal(MutableLink link) {
        return link != null && link.hasParam("_kgologin_native_browser_context") &&
                link.getParam("_kgologin_native_browser_context").equalsIgnoreCase("internal");
    }

    public static boolean isLoginAction(MutableLink link) {
        return link != null && link.hasParam("_kgologin_action")
                && "login".equals(link.getParam("_kgologin_action"));
    }

    public static String prepareLoginUrl(ModuleActivity activity, MutableLink link) {
        SharedPreferences globalPrefs = AppPrefs.getGlobalPrefs();
        SharedPreferences.Editor edit = globalPrefs.edit();

        String fromUrl = link.getParam("_kgologin_from_url");
        SharedPreferences.Editor editor = AppPrefs.getGlobalPrefs().edit();
        // The toolbar tag follows whether a from URL was given: null when it is absent, true when
        // it is present.
        if (TextUtils.isEmpty(fromUrl)) {
            editor.remove("_kgologin_from_url").apply();
            activity.getToolbar().setTag(R.id.loginLoader, null);
        } else {
            editor.putString("_kgologin_from_url", fromUrl).apply();
            activity.getToolbar().setTag(R.id.loginLoader, true);
        }

        String refererUrl = saveRefererUrl(activity, link);
        // A referer parameter already on the link is kept, and if the computed referer is empty
        // the stored one is also removed.
        if (!link.hasParam("_kgologin_referer_url")) {
            link.setParam("_kgologin_referer_url", refererUrl);
        } else if (refererUrl == null || refererUrl.isEmpty()) {
            edit.remove("_kgologin_referer_url").apply();
            Log.w(TAG, "refer url empty");
        }
        // An existing return URL is kept. Otherwise the internal browser context returns to
        // LoginReturn.LOGIN_RETURN_URL, and any other context gets an Android intent URI with the
        // kurogo scheme aimed at this app's package.
        if (!link.hasParam("_kgologin_native_return_url")) {
            if (isNativeBrowserInternal(link)) {
                link.setParam("_kgologin_native_return_url", LoginReturn.LOGIN_RETURN_URL);
            } else {
                link.setParam("_kgologin_native_return_url",
                        "intent://auth/#Intent;scheme=kurogo;package=" + AppPrefs.getPackageName() + ";");
            }
        }
        return link.getAbsoluteUrl();
    }

    /**
     * Copies every query parameter of the URL into a string extra, so a query with
     * _kgologin_status=1 yields that key for isLoginSuccess. A null URL, or KgoUrlCreator not yet
     * initialised, gives an empty bundle; the second case is also logged.
     */
    public static Bundle createExtrasBundle(String url) {
        Bundle bundle = new Bundle();
        try {
            if (KgoUrlCreator.getAppUrl == null || KgoUrlCreator.getBaseUrl == null) {
                throw new Exception("KgoUrlCreator.init() must be called before calling create()");
            }
            MutableUrl mutableUrl = null;
            if (url != null) {
                Function0<String> getAppUrl = KgoUrlCreator.getAppUrl;
                Function0<String> getBaseUrl = KgoUrlCreator.getBaseUrl;
                mutableUrl = new MutableUrl(url, getAppUrl, getBaseUrl);
            }
            if (mutableUrl != null) {
                for (String key : mutableUrl.getParams().keySet()) {
                    bundle.putString(key, mutableUrl.getParam(key));
                    mutableUrl.getParam(key);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            Log.e(TAG, "error parsing extras");
        }
        return bundle;
    }
}
