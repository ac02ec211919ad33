/*
 * Sends the hello call of the "kurogo" module and applies its answer. handleResponse uses the
 * foreground state and the status code to decide what happens: it drops the response, has a splash
 * fragment or a new hello task ask for location, shows a site switch error, or parses the body.
 * The parser gets this request as its handler, so handle copies version, URLs, authority,
 * messaging module id and capabilities into AppPrefs, SiteManager and LocationTracker, and
 * saveSiteInfo runs afterwards. The static loading and retryNeeded flags are shared with
 * HelloTask, which sets loading and then calls handleResponse directly; onResponse is the
 * asynchronous route to the same method.
 */
package app.auth;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.fasterxml.jackson.databind.JsonNode;

import edu.mbl.m.R;

import app.browser.SplashFragment;
import app.config.AppPrefs;
import app.error.AppError;
import app.links.KgoUrlCreator;
import app.links.MutableUrl;
import app.location.theme.LocationTracker;
import app.location.theme.SiteManager;
import app.util.UrlUtils;
import app.util.VersionUtils;

import androidx.appcompat.app.AppCompatActivity;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;

import kotlin.jvm.functions.Function0;

import okhttp3.Call;
import okhttp3.Response;
import okhttp3.ResponseBody;
import kotlin.jvm.internal.Intrinsics;

import welbemex.kurogo.activity.ModuleActivity;
import welbemex.kurogo.application.KurogoApplication;

public class HelloRequest extends BaseRequest {

    public static final String TAG = "h";
    /**
     * set when a hello response was dropped or missing, so hello has to be requested again
     */
    public static volatile boolean retryNeeded = false;
    /**
     * When false, getContentFragment returns null, and parse errors in handleResponse go neither
     * to a splash fragment nor to SiteManager.callbacks.
     */
    public boolean locationRequired = true;

    /**
     * HelloTask sets it before the request. handleResponse clears it on every return except the
     * final unsuccessful-status path, where onResponse or HelloTask clear it afterwards.
     */
    public static volatile boolean loading = false;

    public HelloRequest() {
        super("kurogo", "hello");

        // parser is inherited, and a new ResponseParser is made only when none exists yet.
        if (parser == null) {
            parser = new ResponseParser();
        }
    }

    /**
     * @return the fragment shown in the content frame of the current module activity,
     * or null if the app is in the background or no location is required
     */
    public Fragment getContentFragment() {
        // A background app or locationRequired set to false both give null, which handleResponse
        // treats as no splash fragment showing.
        if (KurogoApplication.isInForeground() && locationRequired) {
            Context context = contextRef.get();
            // The context the request was started with is tried first. The resumed page is used
            // only when that context is gone or is not a ModuleActivity.
            if (context instanceof ModuleActivity) {
                ModuleActivity activity = (ModuleActivity) context;
                return activity.getSupportFragmentManager().findFragmentById(R.id.content_frame);
            } else {
                FragmentActivity page = KurogoApplication.instance.resumedPage;
                if (page instanceof ModuleActivity) {
                    ModuleActivity activity = (ModuleActivity) page;
                    return activity.getSupportFragmentManager().findFragmentById(R.id.content_frame);
                }
            }
        }
        return null;
    }

    /**
     * <p>drops the response while the app is in the background and asks for the location
     * if the server needs it.</p>
     *
     * <p>a successful response is parsed with {@link ResponseParser#parse(String, ResponseParser.ResponseHandler)};
     * if that works {@link app.location.theme.SiteManager#saveSiteInfo()} is called.</p>
     *
     * @param response the hello response
     * @return true if the response was successful
     */
    public boolean handleResponse(Response response) {

        // This is checked before anything is read, so a response that arrives in the background is
        // closed unused, and retryNeeded tells the next hello run to try again.
        if (!KurogoApplication.isInForeground()) {
            // we have to drop this response
            Log.e(TAG, "app is in bg, dropping hello response");
            response.close();
            HelloRequest.retryNeeded = true;
            HelloRequest.loading = false;
            return false;
        }

        // code 9: the server needs the device location to complete hello
        if (!response.isSuccessful() && response.code() == 9) {
            Log.w(TAG, "Completing hello requires location");

            // A showing splash fragment is asked for the location directly. Any other content, or
            // none, starts a new hello task from the resumed page.
            Fragment contentFg = getContentFragment();
            if (contentFg != null && SplashFragment.TAG.equals(contentFg.getTag())) {
                ((SplashFragment) contentFg).requestLocation();
            } else {
                Log.w(TAG, "got a splash fragment? " + (contentFg != null));
                SplashFragment.startHelloTask((ModuleActivity) KurogoApplication.instance.resumedPage);
            }

            if (response.body() != null) {
                response.close();
            }

            // retryNeeded is cleared because this path already hands over to the splash fragment
            // or to a new hello task.
            HelloRequest.retryNeeded = false;
            HelloRequest.loading = false;

            return false;
        } else if (response.isSuccessful()) {

            ResponseBody body = response.body();
            if (body != null) {

                String responseString;
                try {
                    // string() reads and consumes the body, so it can be read only once. A read
                    // failure closes the response and returns false without changing retryNeeded.
                    responseString = body.string();
                } catch (IOException e) {
                    HelloRequest.loading = false;
                    e.printStackTrace();
                    Log.e(TAG, "hello response body is bad");
                    response.close();
                    return false;
                }

                // When parsing fails, parser.error holds the code and the message.
                if (!parser.parse(responseString, this)) {
                    AppError error = parser.error;
                    Log.e(TAG, "Error parsing hello" + error.message);

                    if (locationRequired) {
                        // code 9: the server needs the device location
                        if (9 == error.code) {
                            Log.w(TAG, "Parse error, hello requires location");

                            // When no splash fragment is showing, this case falls through to
                            // closing the response and returning true.
                            Fragment currentContentFragment = getContentFragment();
                            if (currentContentFragment != null && SplashFragment.TAG.equals(currentContentFragment.getTag())) {
                                HelloRequest.loading = false;
                                ((SplashFragment) currentContentFragment).requestLocation();
                                return false;
                            }
                        } else {
                            // Any other parse error reaches every registered callback, for example
                            // a SplashFragment added by the HelloTask constructor.
                            ArrayList<SiteManager.Callback> callbacks = SiteManager.callbacks;
                            // Callbacks are notified but not removed, so a fragment added by
                            // HelloTask stays in SiteManager.callbacks.
                            if  (!callbacks.isEmpty()) {
                                for (SiteManager.Callback callback : callbacks) {
                                    callback.onError(error);
                                }
                            }
                        }
                    }
                } else {

                    // An existing pending site key is kept; the response header only fills an
                    // empty one.
                    if (TextUtils.isEmpty(SiteManager.pendingSiteKey)) {
                        SiteManager.pendingSiteKey = response.header("X-Kurogo-Device", null);
                    }

                    // This runs after handle has stored the parsed values, so saveSiteInfo sees
                    // the new state.
                    SiteManager.saveSiteInfo();
                }
            }

            // Any successful status returns true and clears both flags, even when the body was
            // null or failed to parse.
            if (response.body() != null) {
                response.close();
            }
            HelloRequest.loading = false;
            HelloRequest.retryNeeded = false;
            return true;
        }

        Log.w(TAG, "response was not successful: " + response.code());
        // Any other unsuccessful code shows the site switch error on the UI thread of the
        // context's activity, and loading is left as it was.
        if (contextRef != null) {
            AppCompatActivity activity = (AppCompatActivity) contextRef.get();
            if (activity != null) {
                activity.runOnUiThread(new SiteSwitchErrorRunnable(this, activity));
            }
        }
        return false;
    }

    /**
     * stores the values of a parsed hello response
     * @param node the hello response
     * @return true
     */
    @Override
    public boolean handle(JsonNode node) {
        try {
            JsonNode jVersion = node.get("version");
            if (jVersion != null && !jVersion.isNull()) {
                String currentVersion = jVersion.asText();
                // The version is stored as text, whatever JSON type the field has.
                AppPrefs.setAppVersion(currentVersion);
            }

            JsonNode jsonNode = node.get("appURL");
            if (jsonNode != null && !jsonNode.isNull()) {
                String appUrl = jsonNode.asText();
                if (appUrl != null && !appUrl.isEmpty()) {
                    // The value goes both to the static field and to the global "LastAppUrl"
                    // preference, so it outlives the process.
                    AppPrefs.lastAppUrl = appUrl;
                    AppPrefs.putGlobalString("LastAppUrl", AppPrefs.lastAppUrl);
                }
            }

            jsonNode = node.get("rootURL");
            if (jsonNode != null && !jsonNode.isNull()) {
                String rootUrl = VersionUtils.trimTrailing(jsonNode.asText(), "/");
                // without a known app url, derive it from the root url
                if (AppPrefs.getLastAppUrl() == null) {
                    try {
                        Uri uri = Uri.parse(rootUrl);
                        // The result is built from the scheme, "://" and
                        // UrlUtils.getHostAndPort(uri); the path of the root URL is not added.
                        String appUrl = uri.getScheme() + "://" + UrlUtils.getHostAndPort(uri);
                        if (appUrl != null && !appUrl.isEmpty()) {
                            AppPrefs.lastAppUrl = appUrl;
                            AppPrefs.putGlobalString("LastAppUrl", AppPrefs.lastAppUrl);
                        }
                    } catch (Exception e) {
                        e.toString();
                    }
                }
                try {
                    // A failure here is swallowed so the remaining fields are still read.
                    SiteManager.setBaseUrl(rootUrl);
                } catch (Exception e) {
                    e.toString();
                }
            }

            jsonNode = node.get("homeURL");
            if (jsonNode != null && !jsonNode.isNull()) {
                String homeUrl = jsonNode.asText();
                if (!TextUtils.isEmpty(homeUrl)) {
                    // A non-empty homeURL throws when the KgoUrlCreator suppliers are not set. The
                    // catch at the end rethrows it, so the authority, modules and capabilities of
                    // this response are not stored.
                    if (KgoUrlCreator.getAppUrl == null || KgoUrlCreator.getBaseUrl == null) {
                        throw new Exception("KgoUrlCreator.init() must be called before calling create()");
                    }
                    MutableUrl url;
                    if (homeUrl == null) {
                        url = null;
                    } else {
                        Function0<String> getAppUrl = KgoUrlCreator.getAppUrl;
                        if (getAppUrl == null) {
                            Intrinsics.throwUninitializedPropertyAccessException("getAppUrl");
                            throw null;
                        }
                        Function0<String> getBaseUrl = KgoUrlCreator.getBaseUrl;
                        if (getBaseUrl == null) {
                            Intrinsics.throwUninitializedPropertyAccessException("getBaseUrl");
                            throw null;
                        }
                        // The two suppliers themselves are passed, not their current values.
                        url = new MutableUrl(homeUrl, getAppUrl, getBaseUrl);
                    }
                    if (url != null) {
                        SiteManager.homeUrl = url.getUrl();
                    }
                } else {
                    // An empty homeURL clears SiteManager.homeUrl, while a missing or null key
                    // leaves it unchanged.
                    SiteManager.homeUrl = null;
                }
            }

            jsonNode = node.get("authority");
            if (jsonNode != null && !jsonNode.isNull()) {
                // authority and authfailedURL are copied as text and keep their old values when
                // absent.
                SiteManager.authority = jsonNode.asText();
            }

            jsonNode = node.get("authfailedURL");
            if (jsonNode != null && !jsonNode.isNull()) {
                SiteManager.authFailedUrl = jsonNode.asText();
            }

            jsonNode = node.get("modules");
            if (jsonNode != null && !jsonNode.isNull() && !jsonNode.isNull()) {
                Iterator<JsonNode> elements = jsonNode.elements();

                while (elements.hasNext()) {
                    JsonNode module = elements.next();
                    if (module == null || module.isNull())
                        continue;

                    // read per module, so a module without id or parentId takes nothing from the
                    // one before it
                    String moduleId = null;
                    String parentId = null;

                    JsonNode jModuleId = module.get("id");
                    if (jModuleId != null && !jModuleId.isNull()) {
                        moduleId = jModuleId.asText();
                    }

                    jModuleId = module.get("parentId");
                    if (jModuleId != null && !jModuleId.isNull()) {
                        parentId = jModuleId.asText();
                    }

                    // Only modules under one of the two messaging parents count. Each match with a
                    // different id overwrites and saves the id, so the last match wins. For
                    // example, starting from null, ids "a" then "b" end with "b" after two saves,
                    // and a repeated id saves nothing.
                    if (parentId != null && !TextUtils.isEmpty(moduleId)
                            && (parentId.equals("kurogo_messaging") || parentId.equals("modo_notifications"))) {
                        // remember the id of the messaging module
                        if (moduleId != null && (SiteManager.messagingModuleId == null
                                || SiteManager.messagingModuleId != null && !moduleId.equals(SiteManager.messagingModuleId))) {
                            SiteManager.messagingModuleId = moduleId;
                            SiteManager.savePreference("MessagingModuleId", SiteManager.messagingModuleId);
                        }
                    }
                }

            }

            jsonNode = node.get("capabilities");
            if (jsonNode != null && !jsonNode.isNull()) {
                JsonNode jGeolocation = jsonNode.get("continuous-geolocation");
                if (jGeolocation != null && !jGeolocation.isNull()) {
                    // The stored flag is written first. false stops continuous updates only if
                    // they are running, and true starts them only when needsLocation() is false.
                    // All of this needs getAppPrefs() to be non-null.
                    boolean requiresGeolocation = jGeolocation.asBoolean();
                    if (AppPrefs.getAppPrefs() != null) {
                        SharedPreferences.Editor editor = AppPrefs.getAppPrefs().edit();
                        editor.putBoolean("AppRequiresGeolocation", requiresGeolocation);
                        editor.apply();
                        if (!requiresGeolocation) {
                            if (LocationTracker.instance != null && LocationTracker.instance.continuousUpdates) {
                                LocationTracker.instance.stopContinuousUpdates();
                            }
                        } else if (!LocationTracker.getInstance().needsLocation()) {
                            LocationTracker.getInstance().startContinuousUpdates();
                            Log.w(LocationTracker.TAG, "start continuous listener");
                        }
                    }
                }

                JsonNode jsonExternalLnks = jsonNode.get("outbound-links");
                if (jsonExternalLnks != null && !jsonExternalLnks.isNull()) {
                    String outboundLinks = jsonExternalLnks.asText();
                    // A changed value always updates the field, but it is persisted only when
                    // Boolean.valueOf reads it as true, which means "true" in any letter case. For
                    // example, "false" changes the field and leaves the stored preference as it
                    // was.
                    if (outboundLinks != null && !outboundLinks.equals(AppPrefs.externalLinkAnalytics)) {
                        AppPrefs.externalLinkAnalytics = outboundLinks;
                        if (Boolean.valueOf(AppPrefs.externalLinkAnalytics)) {
                            AppPrefs.putAppPref("SupportsExternalLinkAnalytics", AppPrefs.externalLinkAnalytics);
                        }
                    }
                }

            }

        }catch (Throwable throwable) {
            throw sneakyThrow(throwable);
        }

        return true;
    }

    @Override
    public void onResponse(Call call, Response response) {
        // Empty or timed-out responses are ignored without touching either flag, so loading stays
        // as it was.
        if (KurogoInterceptor.isEmptyOrTimeout(response)) {
            return;
        }

        handleResponse(response);

        // loading is cleared again because the final unsuccessful path of handleResponse does not
        // clear it.
        HelloRequest.loading = false;
    }

    // rethrows a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast is erased and not checked at run time, so the throwable leaves unchanged. The
        // RuntimeException return type only lets callers write throw sneakyThrow(t).
        throw (T) thrown;
    }
}
