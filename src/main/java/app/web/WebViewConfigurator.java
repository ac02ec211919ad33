/*
 * Chrome client shared by the app's WebViews. It sets the action bar title when a page finishes
 * loading, routes full screen custom views and HTML5 video, answers geolocation prompts and popup
 * windows, and drives file uploads. The upload path runs through onShowFileChooser, which stores
 * the WebView's callback in the static fileCallback and resolves camera permission. It then
 * reaches openFileChooser, which starts a chooser under request code 512 and may place a capture
 * target in the static cameraUri. The static configureSettings is also applied to popup WebViews
 * created in onCreateWindow. The activity is held weakly, so the callbacks that need it check
 * first that it still exists.
 */
package app.web;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Message;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.ConsoleMessage;
import android.webkit.GeolocationPermissions;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.Toast;
import android.widget.VideoView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.content.FileProvider;

import edu.mbl.m.R;

import app.config.AppPrefs;
import app.util.DialogUtils;
import app.util.ExternalAppLauncher;
import app.util.PermissionRequest;
import app.util.PermissionUtils;
import app.util.VersionUtils;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import welbemex.kurogo.activity.ModuleActivity;
import welbemex.kurogo.webview.KgouiWebView;

/**
 * Handles action bar updates when the WebView is visiting a new page and all of the callbacks
 * required to handle full screen mode and file uploads from an individual WebView (if allowed).
 */
@SuppressWarnings("FieldCanBeLocal")
public class WebViewConfigurator extends WebChromeClient implements MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {
    public static final String LOG_TAG = WebViewConfigurator.class.getSimpleName();
    // single static place to store values for upload
    public static ValueCallback<Uri[]> fileCallback;
    /**
     * Content URI of the temp image file that camera apps receive as their output. It is null when
     * no file could be created, and configureSettings resets it.
     */
    public static Uri cameraUri;
    public static Uri pendingUri;
    /**
     * Held weakly so that a WebView outliving its activity does not keep the activity in memory.
     * Each use reads get() and handles a null result.
     */
    public final WeakReference<ModuleActivity> activityRef;
    /**
     * Weak reference to the VideoView started in onShowCustomView; releaseVideoView stops it and
     * clears it.
     */
    public WeakReference<VideoView> videoView;
    /**
     * Saved by onShowCustomView so that onHideCustomView can tell the WebView its custom view is
     * gone.
     */
    public WebChromeClient.CustomViewCallback customViewCallback;

    public WebViewConfigurator(ModuleActivity activity) {
        activityRef = new WeakReference<>(activity);
    }

    @SuppressLint("SetJavaScriptEnabled")
    public static void configureSettings(Context context, WebView view) {
        final WebSettings webSettings = view.getSettings();

        webSettings.setBlockNetworkImage(false);
        webSettings.setBlockNetworkLoads(false);
        webSettings.setGeolocationEnabled(true);
        // The geolocation database and the app cache live under the files directory in a folder
        // named by AppPrefs.getAppName(), for example files/<name>/databases/.
        webSettings.setGeolocationDatabasePath(context.getFilesDir().getPath() + "/" + AppPrefs.getAppName() + "/databases/");
        webSettings.setJavaScriptCanOpenWindowsAutomatically(false);
        webSettings.setLoadsImagesAutomatically(true);
        webSettings.setMediaPlaybackRequiresUserGesture(true);
        webSettings.setNeedInitialFocus(true);
        webSettings.setSaveFormData(false);
        webSettings.setSupportMultipleWindows(true);
        webSettings.setSupportZoom(true);

        // fit pages to screen
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setUseWideViewPort(true);
        webSettings.setAllowContentAccess(false);
        webSettings.setAllowFileAccess(false);
        webSettings.setAllowFileAccessFromFileURLs(false);
        webSettings.setAllowUniversalAccessFromFileURLs(false);
        webSettings.setAppCacheEnabled(true);

        webSettings.setAppCachePath(context.getFilesDir().getPath() + "/" + AppPrefs.getAppName() + "/caches/");
        webSettings.setDatabaseEnabled(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setJavaScriptEnabled(true);
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        webSettings.setUserAgentString(AppPrefs.getUserAgent());
        webSettings.setBuiltInZoomControls(true);
        webSettings.setDisplayZoomControls(false);

        // Because these static upload URIs are cleared here, every newly configured view drops any
        // capture target left from an earlier chooser. This includes popups made in
        // onCreateWindow.
        pendingUri = null;
        cameraUri = null;
    }

    // Used to display a file picker for HTML file form elements
    @SuppressWarnings("ConstantConditions")
    public void openFileChooser(ModuleActivity activity) {
        // The caller passes the activity directly. A null activity is only logged.
        if (activity == null) {
            Log.w(LOG_TAG, "chrome client activity reference is null");
            return;
        }

        final PackageManager packageManager = activity.getPackageManager();

        Intent contentSelectionIntent = new Intent();
        // for image/video files, even if camera/video is disabled
        String[] mimes = new String[]{"image/*", "video/*"};
        contentSelectionIntent.setType(TextUtils.join(", ", mimes));
        contentSelectionIntent.putExtra(Intent.EXTRA_MIME_TYPES, mimes);
        contentSelectionIntent.setAction(Intent.ACTION_GET_CONTENT);

        // without a camera or camera permission only pick existing files
        if (!packageManager.hasSystemFeature(PackageManager.FEATURE_CAMERA) || !PermissionUtils.hasPermission(activity, Manifest.permission.CAMERA)) {
            // In this case the plain GET_CONTENT intent is started directly, with no chooser title
            // and no capture entries.
            contentSelectionIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            activity.startActivityForResult(contentSelectionIntent, 512);
            return;
        }

        // device can capture images or video or both, look to see if we have an app for that
        final Intent captureImageIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        final Intent captureVideoIntent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
        List<Intent> intentList = new ArrayList<>();

        // resolveActivity returns null when no installed app answers the intent. Each flag
        // therefore says whether at least one capture app exists.
        boolean hasImageIntent = captureImageIntent.resolveActivity(packageManager) != null;
        boolean hasVideoIntent = captureVideoIntent.resolveActivity(packageManager) != null;

        if (hasImageIntent || hasVideoIntent) {
            // check for image capture intent (media)
            if (hasImageIntent) {
                // temp file in the shared folder, exposed through the file provider
                String fileName = "camera_" + System.currentTimeMillis();
                Uri imageUri;
                try {
                    File sharedDir = new File(activity.getFilesDir(), "shared");
                    if (!sharedDir.exists()) {
                        sharedDir.mkdirs();
                    }
                    // createTempFile inserts random characters between the prefix and .jpg, so two
                    // captures in the same millisecond still get distinct files. The FileProvider
                    // authority is the package name followed by .FileAuthority.
                    File imageFile = File.createTempFile(fileName, ".jpg", sharedDir);
                    imageFile.getAbsolutePath();
                    imageUri = FileProvider.getUriForFile(activity, AppPrefs.getPackageName() + ".FileAuthority", imageFile);
                } catch (IOException e) {
                    e.printStackTrace();
                    Log.e(ExternalAppLauncher.TAG, "file exception: " + e.getMessage());
                    // On failure cameraUri becomes null, and the image apps are still listed with
                    // a null EXTRA_OUTPUT.
                    imageUri = null;
                }
                cameraUri = imageUri;
                // Builds one explicit intent per camera app, each pointing at the same output URI
                // with read and write grants. For example, two camera apps and one video app give
                // three initial intents.
                for (ResolveInfo res : packageManager.queryIntentActivities(captureImageIntent, 0)) {
                    String packageName = res.activityInfo.packageName;
                    Intent intent = new Intent(captureImageIntent);
                    intent.setComponent(new ComponentName(res.activityInfo.packageName, res.activityInfo.name));
                    intent.setPackage(packageName);
                    intent.putExtra(MediaStore.EXTRA_OUTPUT, cameraUri);
                    intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                    intentList.add(intent);
                }
            }
            // check for video capture intent (media)
            if (hasVideoIntent) {
                // Video intents get no EXTRA_OUTPUT, so the recorded file's location is left to
                // the capture app and comes back in its result.
                for (ResolveInfo res : packageManager.queryIntentActivities(captureVideoIntent, 0)) {
                    String packageName = res.activityInfo.packageName;
                    Intent intent = new Intent(captureVideoIntent);
                    intent.setComponent(new ComponentName(res.activityInfo.packageName, res.activityInfo.name));
                    intent.setPackage(packageName);
                    intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                    intentList.add(intent);
                }
            }
        }

        // The chooser wraps the content picker and offers the capture apps as initial intents.
        // With an empty list it shows only the picker, without the upload title.
        Intent chooserIntent = new Intent(Intent.ACTION_CHOOSER);
        chooserIntent.putExtra(Intent.EXTRA_INTENT, contentSelectionIntent);
        if (!intentList.isEmpty()) {
            chooserIntent.putExtra(Intent.EXTRA_TITLE, activity.getString(R.string.file_chooser_upload_media));
            Parcelable[] initialIntents = intentList.toArray(new Parcelable[intentList.size()]);
            chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, initialIntents);
        }
        chooserIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        // The activity receives the result under request code 512.
        activity.startActivityForResult(chooserIntent, 512);
    }

    // Stops video playback and drops the video view reference
    public final void releaseVideoView() {
        // Calling this repeatedly is harmless: once videoView is null, later calls do nothing.
        if (videoView != null && videoView.get() != null) {
            videoView.get().stopPlayback();
        }
        videoView = null;
    }

    @SuppressWarnings("ConstantConditions")
    @Override
    public View getVideoLoadingProgressView() {
        // The WebView shows this view while a video buffers. Returning null when the activity is
        // gone means no progress view appears.
        ModuleActivity activity = activityRef.get();
        if (activity == null) {
            Log.w(LOG_TAG, "chrome client activity reference is null");
            return null;
        }
        return new ProgressBar(activity);
    }

    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        releaseVideoView();
    }

    @Override
    public boolean onConsoleMessage(ConsoleMessage msg) {
        // Errors and warnings go to logcat with their line and source, and other levels are not
        // logged. Returning true tells the WebView the message is handled, so it does not log the
        // message itself.
        ConsoleMessage.MessageLevel loglevel = msg.messageLevel();
        if (loglevel == ConsoleMessage.MessageLevel.ERROR) {
            Log.e(LOG_TAG, msg.message() + " -- From line " + msg.lineNumber() + " of " + msg.sourceId());
        } else if (loglevel == ConsoleMessage.MessageLevel.WARNING) {
            Log.w(LOG_TAG, msg.message() + " -- From line " + msg.lineNumber() + " of " + msg.sourceId());
        } else {
            msg.message();
            msg.lineNumber();
            msg.sourceId();
        }

        return true;
    }

    /**
     * Captures any attempts to open windows and loads them in a new WebView added to the parent.
     */
    @Override
    public boolean onCreateWindow(WebView parentView, boolean isDialog, boolean isUserGesture, Message resultMsg) {
        final ModuleActivity activity = activityRef.get();
        if (activity == null) {
            // Without an activity no window is created. The base WebChromeClient returns false,
            // which cancels the popup.
            return super.onCreateWindow(parentView, isDialog, isUserGesture, resultMsg);
        }

        // The new view goes back through the transport before sendToTarget, which is when the
        // WebView binds it to the opened window. The new view's clients are set after that.
        WebView.WebViewTransport transport = (WebView.WebViewTransport) resultMsg.obj;
        KgouiWebView newWebView = new KgouiWebView(activity);

        // The popup copies the parent's layout params and gets the same settings, then is added as
        // a child of the parent view.
        newWebView.setLayoutParams(parentView.getLayoutParams());
        configureSettings(activity, newWebView);
        parentView.addView(newWebView);

        transport.setWebView(newWebView);
        resultMsg.sendToTarget();

        newWebView.setWebViewClient(new PostRequestClient(activity) {
            // process navigation attempts through our class before letting the webview go through
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // The base handler runs only for its side effects; its result is ignored. The
                // popup always loads the URL itself and returns true.
                super.shouldOverrideUrlLoading(view, url);
                view.loadUrl(url);
                return true;
            }

            // process navigation attempts through our class before letting the webview go through
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                String url = request.getUrl().toString();

                // The request-based variant extracts the URL and gives it the same treatment
                // through the string overload of the base class.
                super.shouldOverrideUrlLoading(view, url);
                view.loadUrl(url);
                return true;
            }
        });

        // A fresh configurator drives the popup, so its full screen, permission and upload
        // handling match the parent's. When script closes the window, the popup is removed from
        // the parent.
        newWebView.setWebChromeClient(new WebViewConfigurator(activity) {
            @Override
            public void onCloseWindow(WebView view) {
                parentView.removeView(view);
            }
        });

        return true;
    }

    @Override
    public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
        // Returning false leaves the error reported as unhandled to MediaPlayer.
        releaseVideoView();
        return false;
    }

    @SuppressWarnings("ConstantConditions")
    @Override
    public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
        // Settles the prompt in one of three ways. If location services are off, a dialog appears
        // whose click denies. If fine location permission is missing, a dialog either requests it
        // or denies. Otherwise access is allowed at once. The third argument, false, stops WebView
        // from retaining the answer, so later requests from the origin prompt again.
        final ModuleActivity activity = activityRef.get();
        if (activity == null) {
            return;
        }

        // Receives the result of the runtime permission request. It does nothing if the activity
        // is finishing by the time the result arrives.
        PermissionRequest.PermissionCallback startCallback = new PermissionRequest.PermissionCallback() {
            @Override
            public void onGranted() {
                if (!activity.isFinishing()) {
                    callback.invoke(origin, true, false);
                }
            }

            @Override
            public void onDenied() {
                if (!activity.isFinishing()) {
                    callback.invoke(origin, false, false);
                }
            }
        };

        if (!PermissionUtils.isLocationEnabled(activity)) {
            DialogUtils.showLocationServicesDialog(activity, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    if (!activity.isFinishing()) {
                        callback.invoke(origin, false, false);
                    }
                }
            });
        } else if (!PermissionUtils.hasPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION)) {
            DialogUtils.showLocationPermissionDialog(activity, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    PermissionUtils.requestPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION, startCallback);
                }
            }, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    if (!activity.isFinishing()) {
                        callback.invoke(origin, false, false);
                    }
                }
            });
        } else {
            callback.invoke(origin, true, false);
        }
    }

    // Used for HTML5 video
    @Override
    public void onHideCustomView() {
        // Stops the video first, then notifies the WebView through the saved callback, then
        // restores the action bar hidden on show.
        releaseVideoView();
        if (customViewCallback != null) {
            customViewCallback.onCustomViewHidden();
        }
        // The action bar hidden by onShowCustomView comes back.
        ModuleActivity activity = activityRef.get();
        if (activity != null && activity.getSupportActionBar() != null) {
            activity.getSupportActionBar().show();
        }
    }

    @SuppressWarnings("ConstantConditions")
    @Override
    public void onProgressChanged(WebView view, int progress) {
        // Only progress 100 updates the title. For example, 40 or 99 return at once, so the title
        // always comes from the finished page.
        if (progress != 100) {
            return;
        }
        final String pageTitle = VersionUtils.getPageTitle(view);
        ModuleActivity activity = activityRef.get();
        if (activity == null || activity.isFinishing()) {
            return;
        }

        if (activity.getSupportActionBar() != null) {
            activity.getSupportActionBar().setTitle(pageTitle);
        }
    }

    // Used for HTML5 video and fullscreen mode
    @SuppressWarnings("ConstantConditions")
    @Override
    public void onShowCustomView(View view, WebChromeClient.CustomViewCallback customViewCallback) {
        super.onShowCustomView(view, customViewCallback);

        // The callback is stored before any early return, so onHideCustomView can notify the
        // WebView even when the view is not a FrameLayout.
        this.customViewCallback = customViewCallback;

        // Only FrameLayout views hide the action bar and get video or key handling here. A missing
        // activity ends the method before either happens.
        if (view instanceof FrameLayout) {
            if (activityRef != null && activityRef.get() != null) {
                activityRef.get().getSupportActionBar().hide();
            } else {
                Log.w(LOG_TAG, "chrome client activity reference is null");
                return;
            }
            FrameLayout frameLayout = (FrameLayout) view;
            View focusedChild = frameLayout.getFocusedChild();

            // A focused VideoView reports completion and errors to this client, which then
            // releases it. The video is started here and held only weakly.
            if (frameLayout.getFocusedChild() instanceof VideoView) {
                VideoView v = (VideoView) frameLayout.getFocusedChild();
                v.setOnCompletionListener(this);
                v.setOnErrorListener(this);
                v.start();
                videoView = new WeakReference<>(v);
            } else {
                // grab a reference to the child view if there is one
                if (null == focusedChild && frameLayout.getChildCount() > 0) {
                    focusedChild = frameLayout.getChildAt(0);
                }

                // key events are passed on unhandled
                if (null != focusedChild) {
                    // The listener returns false for every key, so key events keep their normal
                    // handling.
                    focusedChild.setOnKeyListener(new View.OnKeyListener() {
                        @Override
                        public boolean onKey(View v, int keyCode, KeyEvent event) {
                            return false;
                        }
                    });
                }
            }
        } else {
            Log.w(LOG_TAG, "no-op else here, action bar not hidden");
        }
    }

    // Used to display a file picker for HTML file form elements (SDK21 and above)
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    @SuppressWarnings("ConstantConditions")
    @Override
    public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
        // Stored before any check, replacing whatever callback an earlier chooser left.
        fileCallback = filePathCallback;

        final String tag = LOG_TAG;
        final ModuleActivity activity = activityRef.get();
        if (activity == null) {
            Log.w(tag, "open chooser reference is null");
            return false;
        }

        // no need to worry about permissions if no camera
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || !activity.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA)) {
            openFileChooser(activity);
            return true;
        }

        SharedPreferences preferences = AppPrefs.getGlobalPrefs();

        // The CAMERA key in global prefs marks that the app has asked before. If it asked before
        // and there is no rationale to show, the system will not prompt again. In that case a
        // dialog offers Settings and false hands the chooser back to the WebView's default
        // handling.
        if (!PermissionUtils.hasPermission(activity, Manifest.permission.CAMERA)) {
            if (preferences.contains(Manifest.permission.CAMERA)) {
                if (!ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.CAMERA)) {
                    AlertDialog dialog = DialogUtils.createDialog(activity, activity.getString(R.string.camera_title), activity.getString(R.string.camera_disabled_body));
                    dialog.setButton(DialogInterface.BUTTON_NEGATIVE, activity.getString(R.string.btn_continue), DialogUtils.dismissListener);
                    dialog.setButton(DialogInterface.BUTTON_POSITIVE, activity.getString(R.string.common_settings), DialogUtils.openSettingsListener);
                    dialog.show();
                    return false;
                } else {
                    // The app asked before but may show a rationale, so it requests again. The
                    // callback opens the chooser whether the permission is granted or denied.
                    PermissionUtils.requestPermission(activity, Manifest.permission.CAMERA, cameraPermissionCallback);
                    return true;
                }
            } else {
                // First request: an intro dialog whose positive button records the request and
                // then asks for the permission.
                DialogUtils.showAlertDialog(activity, activity.getString(R.string.camera_title), activity.getString(R.string.camera_intro), DialogInterface.BUTTON_POSITIVE, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        // Marks the first request, so a later refusal leads to the settings dialog.
                        preferences.edit().putBoolean(Manifest.permission.CAMERA, true).apply();
                        PermissionUtils.requestPermission(activity, Manifest.permission.CAMERA, cameraPermissionCallback);
                    }
                });
                // Returns true because the chooser opens later through cameraPermissionCallback.
                return true;
            }
        }

        // The permission is already held, so the chooser opens with capture options.
        openFileChooser(activity);
        return true;
    }

    /**
     * Both outcomes open the chooser. openFileChooser checks the permission itself, so after a
     * refusal it offers only existing files.
     */
    public final PermissionRequest.PermissionCallback cameraPermissionCallback = new PermissionRequest.PermissionCallback() {
        @Override
        public void onGranted() {
            Log.w(LOG_TAG, "permission granted, camera callback");
            if (activityRef.get() != null) {
                openFileChooser(activityRef.get());
            }
        }

        @Override
        public void onDenied() {
            final String tag = LOG_TAG;
            Log.w(tag, "user refused camera permissions");
            final ModuleActivity activity = activityRef.get();
            if (activity == null) {
                Log.e(tag, "no activity, refused camera permissions");
                return;
            }

            // No rationale after a refusal means further requests will not prompt, so a short
            // toast says the camera is disabled.
            if (!ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.CAMERA)) {
                Log.w(tag, "show alert after permission refused");
                Toast.makeText(activity, R.string.camera_disabled_body, Toast.LENGTH_SHORT).show();
            }
            openFileChooser(activity);
        }
    };
}
