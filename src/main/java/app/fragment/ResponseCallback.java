package app.fragment;

import android.text.TextUtils;
import android.util.Log;

import edu.mbl.m.R;

import app.auth.KurogoInterceptor;
import app.error.AppError;
import app.links.KgoUrlCreator;
import app.links.MutableLink;
import app.links.MutableUrl;
import app.page.headers.PageHeaders;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Headers;
import okhttp3.Response;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.List;
import java.util.Map;

import welbemex.kurogo.activity.ModuleActivity;
import welbemex.kurogo.application.KurogoApplication;

/**
 * Handles the asynchronous response for a module request.
 */

public class ResponseCallback implements Callback {

    public static final String logTag = "q";
    /**
     * Held weakly so a pending request does not keep a closed activity alive. Every use goes
     * through liveActivity, which may return null.
     */
    public final WeakReference<ModuleActivity> activityRef;
    public MutableLink module;

    /**
     * constructor for the ResponseCallback class
     *
     * @param activity           the activity the response is delivered to
     * @param moduleLink         the module the response is attached to
     */
    public ResponseCallback(ModuleActivity activity, MutableLink moduleLink) {
        this.activityRef = new WeakReference<>(activity);
        this.module = moduleLink;
    }

    /**
     * Extract the activity from the stored weak reference.
     *
     * @return the live activity or null if it is gone, finishing or destroyed.
     */
    public static ModuleActivity liveActivity(WeakReference<ModuleActivity> ref) {
        ModuleActivity activity = ref.get();
        if (activity == null || activity.isFinishing() || activity.isDestroyed()) {
            Log.w(logTag, "dropping fragment transaction, callback returned to null activity");
            return null;
        }
        return activity;
    }

    /**
     * logs failure for callback
     *
     * @param e the failure, may be null
     */
    public static void logCallbackFailure(IOException e, ModuleActivity activity) {
        // With no usable activity the failure is only logged. Auth-required failures are also only
        // logged, and every other failure shows the app error.
        if (activity == null || activity.isFinishing()) {
            Log.e(logTag, "Fragment Manager activity is null");
            return;
        }
        String message = e != null && !TextUtils.isEmpty(e.getMessage()) ?
                e.getMessage() : "Callback Error, fragment manager";
        Log.e(logTag, "callback failure " + message);
        if (e instanceof KurogoInterceptor.AuthRequiredException) {
            Log.w(logTag, "auth exception error message: " + e.getMessage());
            return;
        }
        AppError.showError(activity);
    }

    /**
     * opens, redirects or reports an error for the response, depending on its status and content
     */
    public static void handleResponse(ModuleActivity activity, Response response, MutableLink module) {
        /*
        the activity is gone, so close the response and return
         */
        if (activity == null || activity.isFinishing()) {
            // The response will not be read, so it is closed here to release its body.
            if (response != null) {
                response.close();
            }

            return;
        }

        /*
        empty or timed out responses only show an error when there is no response at all
         */
        if (KurogoInterceptor.isEmptyOrTimeout(response)) {
            // Only a missing response shows the generic error. An empty or timed-out one is
            // dropped without a message.
            if (response == null) {
                showError(activity, "");
            }
            return;
        }

        int status = response.code();
        String url = response.request().url().toString();
        String location = response.header("Location");
        String[] data = PageLoader.buildPageData(response);
        // data[2] holds the page's MIME type. Without page data it is "".
        String mimeType = data != null ? data[2] : "";

        // 201, and 3xx with a non-empty Location, only stop the loading indicator. A 3xx without
        // Location is handled like any other status. For example, 302 with Location stops loading,
        // while 302 without it tries to open the page.
        if (status != 201 && (status < 300 || status >= 400 || location == null || location.isEmpty())) {
            if (ModuleNavigator.isOpenableMimeType(mimeType)) {
                ModuleNavigator.openDocument(activity, module, mimeType);
            } else {
                // An HTML page with an empty data[1] counts as having no page, the same as missing
                // data.
                boolean redirectCheck = data != null && PageLoader.isHtmlType(data[2]) &&
                        (data[1] == null || data[1].isEmpty());
                if (!( data == null || redirectCheck ) ) {
                    // A page was found, so any pending login has completed.
                    ModuleNavigator.pendingLogin = false;
                    Headers responseHeaders = response.headers();
                    if (data != null) {
                        PageHeaders headers = PageHeaders.fromHeaders(responseHeaders.toMultimap());
                        activity.runOnUiThread(
                                new UrlNavigationRunnable(activity, headers, response.request().headers(), module, data));
                    }
                } else {
                    // A pending login that leads to no page goes back instead of showing an error.
                    if (ModuleNavigator.pendingLogin) {
                        // the login did not lead to a page, so go back
                        ModuleNavigator.pendingLogin = false;
                        activity.runOnUiThread(() -> ModuleNavigator.popBack(activity));
                    } else {
                        showError(activity, response.message());
                    }
                }
            }
        } else {
            module.getUrl();
            activity.setLoadingIndicator(false);
        }
        response.close();
    }

    public static void showError(ModuleActivity activity, String errorText) {
        // Non-empty error text is appended on its own line after the generic description.
        String errorMessageDetail = TextUtils.isEmpty(errorText) ? "" : "\n" + errorText;
        String errorMessage = activity.getString(R.string.generic_error_description) + errorMessageDetail;
        activity.runOnUiThread(new ToastRunnable(activity, errorMessage));
    }

    /**
     * if the response ended at another url than the module's, the module is replaced by one for
     * that url before the response is handled
     *
     * @param response the response object
     */
    @Override
    public void onResponse(Call call, final Response response) {
        try {
            final ModuleActivity activity = liveActivity(activityRef);
            /*
               If there is a url in the response, stick it into the module object
               so that we immediately see the url that was ultimately at the end of all the
               redirection.
             */
            if (response != null && response.request() != null && response.request().url() != null) {
                // The module's URL is compared with the final request URL. When they differ,
                // the module is rebuilt from that URL. The old headers are added to the new params
                // and replace any with the same key.
                String moduleUrl = module.getUrl();
                String responseUrl = response.request().url().toString();
                if (!responseUrl.equals(moduleUrl)) {
                    Map<String, List<String>> oldParams = module.getHeaders();
                    // Creating the module requires KgoUrlCreator to be initialised. The exception
                    // is rethrown unchanged by the catch below.
                    if (KgoUrlCreator.getAppUrl == null || KgoUrlCreator.getBaseUrl == null) {
                        throw new Exception("KgoUrlCreator.init() must be called before calling create()");
                    }
                    MutableUrl newModule = null;
                    if (responseUrl != null) {
                        newModule = new MutableUrl(responseUrl, KgoUrlCreator.getAppUrl, KgoUrlCreator.getBaseUrl);
                    }
                    module = newModule;
                    if (newModule != null) {
                        Map<String, List<String>> params = newModule.getParams();
                        params.putAll(oldParams);
                        module.setParams(params);
                    }
                }
            }
            // activity may be null here, in which case handleResponse only closes the response.
            handleResponse(activity, response, module);
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }


    /**
     * logs failure for callback. Note this method is invoked on the callback background thread
     */
    @Override
    public void onFailure(Call call, IOException e) {
        // Runs on the callback's background thread. Outside the foreground the failure is only
        // logged.
        Log.w(logTag, "onFailure in Fragment Manager");
        if (KurogoApplication.isInForeground()) {
            ModuleActivity activity = liveActivity(activityRef);
            logCallbackFailure(e, activity);
        }
    }

    // throws any throwable without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
