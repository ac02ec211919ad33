/*
 * Runs one long test against the home page's ReloadableFragment, calling its web view's
 * WebViewClient, its "interception" JavaScript interface and its WebChromeClient directly as the
 * web engine would, and answering the app's dialogs and permission requests in between. A camera
 * with an image-capture activity and an enabled GPS provider are set up before launch. The helpers
 * stand in for the system: request builds a main-frame WebResourceRequest, answerPermission
 * delivers a permission result as the framework does, and idle runs posted main-thread work. The
 * steps share the activity, the web view and the stub server's request log, so their order
 * matters.
 */
package welbemex.kurogo;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.view.View;
import android.webkit.GeolocationPermissions;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.widget.FrameLayout;

import androidx.appcompat.app.AlertDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import app.browser.ReloadableFragment;
import app.web.InterceptScripts;
import edu.mbl.m.R;
import welbemex.kurogo.activity.ModuleActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Job 15 from the app's start, on the home page: a form POST reported by the page's intercept script is applied
 * (its navigation parent; afterwards a refresh reloads the page the POST led to, by GET); the page's chrome client
 * asks for the camera before an upload and hands the chosen or captured file back, answers the page's geolocation
 * prompt with the user's choice, shows full-screen video, and opens popups in a web view of their own.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = AppRun.class)
public class PageExtrasTest {
    /**
     * Set at launch; answerPermission reads its last permission request.
     */
    private ModuleActivity activity;

    /**
     * Runs the main-looper tasks already due, without moving the clock.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static WebResourceRequest post(String url) {
        return request(url, "POST", false);
    }

    /**
     * Only the URL, method and redirect flag vary; every request is main-frame, with a gesture and
     * no headers.
     */
    private static WebResourceRequest request(String url, String method, boolean redirect) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return redirect; }
            public boolean hasGesture() { return true; }
            public String getMethod() { return method; }
            public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        };
    }

    /** The system permission dialog: the user answers, the activity gets the result. */
    private void answerPermission(String permission, boolean grant) {
        // Reads the activity's most recent request, so it must come after the app's own dialog has
        // led to requestPermissions.
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(permission, request.requestedPermissions[0]);
        // Granting changes what permission checks report afterwards; a denial leaves the
        // permission ungranted.
        if (grant) shadowOf(activity.getApplication()).grantPermissions(permission);
        // delivered as the system delivers it (which also ends the request, so the next one can be made)
        Intent result = new Intent()
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", request.requestedPermissions)
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS",
                        new int[]{grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED});
        // dispatchActivityResult is hidden, so it is reached by reflection; the
        // "@android:requestPermissions:" who string routes the result to
        // onRequestPermissionsResult with the request's code.
        ReflectionHelpers.callInstanceMethod(Activity.class, activity, "dispatchActivityResult",
                ReflectionHelpers.ClassParameter.from(String.class, "@android:requestPermissions:"),
                ReflectionHelpers.ClassParameter.from(int.class, request.requestCode),
                ReflectionHelpers.ClassParameter.from(int.class, Activity.RESULT_OK),
                ReflectionHelpers.ClassParameter.from(Intent.class, result),
                ReflectionHelpers.ClassParameter.from(String.class, "test"));
        // Lets what the app does in response, such as starting the chooser, run before the next
        // assertion.
        idle();
    }

    private static AlertDialog latestDialog() {
        // Casts to the androidx AlertDialog; any other latest dialog fails the cast.
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    @Test
    public void formPostsAndTheWebViewsOwnFeaturesWork() {
        Application app = RuntimeEnvironment.getApplication();
        ShadowPackageManager packages = shadowOf(app.getPackageManager());
        // The camera feature plus an ACTION_IMAGE_CAPTURE activity with CATEGORY_DEFAULT is what
        // lets the upload chooser below offer a camera.
        packages.setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        ComponentName camera = new ComponentName("com.example.camera", "com.example.camera.Capture");
        packages.addActivityIfNotPresent(camera);
        IntentFilter capture = new IntentFilter(MediaStore.ACTION_IMAGE_CAPTURE);
        capture.addCategory(Intent.CATEGORY_DEFAULT);
        packages.addIntentFilterForActivity(camera, capture);
        LocationManager locations = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        // GPS is enabled before launch for the geolocation steps.
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);

        activity = AppRun.launch().get();
        assertTrue(AppRun.until(() -> StartApp.pageHtml(activity) != null));
        String root = AppRun.server.url();
        // The home page's fragment; its webView and currentUrl are read below.
        ReloadableFragment page = (ReloadableFragment) activity.getCurrentFragment();
        WebView web = page.webView;

        // an earlier page load that was redirected: its redirect is not taken for the POST's below
        assertFalse(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, request(root + "/news/", "GET", true)));
        shadowOf(web).getWebViewClient().onPageFinished(web, root + "/news/");

        // form POST: the intercept script hands the JSON body first; the POST request applies its navigation parent
        InterceptScripts interception = (InterceptScripts) shadowOf(web).getJavascriptInterface("interception");
        // customSubmit gets the form as JSON, as an encoded body, the method and a number string;
        // the JSON carries the navigation parent the following POST applies.
        interception.customSubmit("{\"_kgourl_navigationparent\":\"" + root + "/news/\",\"message\":\"Hello\"}",
                "_kgourl_navigationparent=" + Uri.encode(root + "/news/") + "&message=Hello", "POST", "1799600000000");
        String sent = root + "/contact/?sent=1";
        shadowOf(web).getWebViewClient().shouldInterceptRequest(web, post(sent));
        // The POST went to /contact/, yet currentUrl is under /news/, the parent named in the
        // submitted form.
        assertTrue(page.currentUrl, page.currentUrl.startsWith(root + "/news/"));
        // the POST's result page finishes loading: a refresh then reloads that page by GET
        shadowOf(web).getWebViewClient().onPageFinished(web, sent);
        // Moves the paused clock by 2 s so work delayed after the page finished has run before the
        // refresh.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(2));
        page.onRefresh();
        assertTrue(AppRun.server.requests.toString(), AppRun.until(() -> !AppRun.server.requestsTo("/contact/").isEmpty()));
        // The refresh fetched the POST's result URL by GET, query kept.
        assertTrue(AppRun.server.requestsTo("/contact/").get(0).startsWith("GET /contact/?sent=1"));

        WebChromeClient chrome = shadowOf(web).getWebChromeClient();

        // file upload on a device with a camera: the app asks first, the system grants, the chooser offers the camera
        List<Uri[]> uploads = new ArrayList<>();
        // Each value handed back, null included, is appended, so indexes 0, 1 and 2 belong to the
        // three choosers below.
        ValueCallback<Uri[]> upload = uploads::add;
        // FileChooserParams is null; true tells the web view the app will call upload.
        assertTrue(chrome.onShowFileChooser(web, upload, null));
        // The positive button of the app's own dialog leads to the system's camera request.
        latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        answerPermission(Manifest.permission.CAMERA, true);
        ShadowActivity.IntentForResult chooser = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_CHOOSER, chooser.intent.getAction());
        Intent pick = chooser.intent.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        Parcelable[] cameras = chooser.intent.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS);
        // Only the camera installed above is offered, as the single initial intent.
        assertEquals(1, cameras.length);
        Intent shoot = (Intent) cameras[0];
        assertEquals(camera, shoot.getComponent());
        Uri photo = shoot.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The content URI the camera is told to write to, under the app's file provider authority.
        assertTrue(String.valueOf(photo), String.valueOf(photo).startsWith("content://edu.mbl.m.FileAuthority/shared/camera_"));
        // the camera returns no data: the page gets the file the camera wrote
        shadowOf(activity).receiveResult(chooser.intent, Activity.RESULT_OK, null);
        assertEquals(1, uploads.size());
        assertEquals(photo, uploads.get(0)[0]);
        // a picked file comes back as chosen
        assertTrue(chrome.onShowFileChooser(web, upload, null));
        // No dialog this time: camera permission is already granted, so the chooser starts
        // directly.
        ShadowActivity.IntentForResult again = shadowOf(activity).getNextStartedActivityForResult();
        Uri picked = Uri.parse("content://media/external/images/media/7");
        shadowOf(activity).receiveResult(again.intent, Activity.RESULT_OK, new Intent().setData(picked));
        assertEquals(picked, uploads.get(1)[0]);
        // a cancelled choice hands back nothing, not the file chosen before
        assertTrue(chrome.onShowFileChooser(web, upload, null));
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        // A cancelled result appends null.
        assertNull(uploads.get(2));

        // the page asks for the position: the app's question first; "continue" refuses, retry + system grant allows
        List<String> answers = new ArrayList<>();
        GeolocationPermissions.Callback answer = (origin, allow, retain) -> answers.add(origin + " " + allow + " " + retain);
        // The app shows its own dialog before any system request.
        chrome.onGeolocationPermissionsShowPrompt(root, answer);
        latestDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        // The negative button refuses with allow and retain both false, and no system request is
        // made.
        assertEquals(List.of(root + " false false"), answers);
        // With a rationale to show, the second prompt's positive button leads to a system location
        // request, granted next.
        packages.setShouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION, true);
        chrome.onGeolocationPermissionsShowPrompt(root, answer);
        latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        answerPermission(Manifest.permission.ACCESS_FINE_LOCATION, true);
        // retain stays false after the grant, so the web view is not asked to remember the origin.
        assertEquals(List.of(root + " false false", root + " true false"), answers);

        // full-screen video covers the page and gives it back when it ends
        FrameLayout video = new FrameLayout(activity);
        video.addView(new View(activity));
        boolean[] hidden = {false};
        // The one-element array lets the lambda record that the hide callback ran.
        chrome.onShowCustomView(video, () -> hidden[0] = true);
        FrameLayout container = activity.findViewById(R.id.customViewContainer);
        assertEquals(View.VISIBLE, container.getVisibility());
        assertSame(video, container.getChildAt(0));
        assertEquals(View.GONE, activity.findViewById(R.id.content_frame).getVisibility());
        // While the video shows, the page frame is gone and the action bar hidden.
        assertFalse(activity.getSupportActionBar().isShowing());
        chrome.onHideCustomView();
        assertTrue(hidden[0]);
        assertEquals(View.GONE, container.getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.content_frame).getVisibility());

        // a popup opens in its own web view over the page; its links load there; window.close() removes it
        assertTrue(web.getSettings().supportMultipleWindows());
        WebView.WebViewTransport transport = web.new WebViewTransport();
        int children = web.getChildCount();
        // The Message carries the transport the app fills with its new web view; its handler is on
        // the main looper.
        assertTrue(chrome.onCreateWindow(web, false, true, Message.obtain(new Handler(Looper.getMainLooper()), 1, transport)));
        WebView popup = transport.getWebView();
        assertNotNull(popup);
        // The popup is a child of the page's web view, so closing it is checked by the child
        // count.
        assertSame(web, popup.getParent());
        // true: the popup's client loads the link in the popup itself, as the last loaded URL
        // shows.
        assertTrue(shadowOf(popup).getWebViewClient().shouldOverrideUrlLoading(popup, root + "/news/"));
        assertEquals(root + "/news/", shadowOf(popup).getLastLoadedUrl());
        // full-screen video from the popup gives the action bar back when it ends
        shadowOf(popup).getWebChromeClient().onShowCustomView(video, () -> { });
        assertFalse(activity.getSupportActionBar().isShowing());
        shadowOf(popup).getWebChromeClient().onHideCustomView();
        assertTrue(activity.getSupportActionBar().isShowing());
        shadowOf(popup).getWebChromeClient().onCloseWindow(popup);
        // Back to the count before the popup, so onCloseWindow removed it from web.
        assertEquals(children, web.getChildCount());
    }
}
