/*
 * Extends the base chrome client so that full screen content takes over the activity. Shown custom
 * views go into customViewContainer while content_frame is hidden. Hiding the view, reaching the
 * end of playback or hitting a playback error all ask the activity to hide the custom view. Each
 * override runs the base behavior first, which manages the VideoView, the saved callback and the
 * action bar.
 */
package app.web;

import android.media.MediaPlayer;
import android.util.Log;
import android.view.View;
import android.webkit.WebChromeClient;
import android.widget.FrameLayout;

import edu.mbl.m.R;

import java.lang.ref.WeakReference;

import welbemex.kurogo.activity.ModuleActivity;

/**
 * Chrome client that shows full screen custom views in the activity's container and hides them
 * again when playback ends.
 */
@SuppressWarnings("FieldCanBeLocal")
public class WebChromeHandler extends WebViewConfigurator {
    public static final String LOG_TAG = WebChromeHandler.class.getSimpleName();

    public WebChromeHandler(ModuleActivity activity) {
        super(activity);
    }

    /**
     * Asks the activity to leave full screen. When the activity has been collected, this only logs
     * a warning.
     */
    public void exitFullscreen() {
        if (activityRef != null && activityRef.get() != null) {
            ModuleActivity activity = activityRef.get();
            activity.hideCustomView();
        } else {
            Log.w(LOG_TAG, "chrome client activity reference is null");
        }
    }

    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        super.onCompletion(mediaPlayer);
        exitFullscreen();
    }

    @Override
    public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
        // After leaving full screen it still returns false, the same result the base method gives.
        super.onError(mediaPlayer, what, extra);
        exitFullscreen();
        return false;
    }

    @Override
    public void onHideCustomView() {
        super.onHideCustomView();
        if (activityRef != null && activityRef.get() != null) {
            ModuleActivity activity = activityRef.get();
            activity.hideCustomView();
        } else {
            Log.w(LOG_TAG, "chrome client activity reference is null");
        }
    }

    @Override
    public void onShowCustomView(View view, CustomViewCallback customViewCallback) {
        super.onShowCustomView(view, customViewCallback);

        // Skipped when the activity is gone, although the base call above has already stored the
        // callback by then.
        if (activityRef != null && activityRef.get() != null) {
            ModuleActivity activity = activityRef.get();
            FrameLayout customViewContainer = activity.findViewById(R.id.customViewContainer);

            customViewContainer.setVisibility(View.VISIBLE);
            activity.findViewById(R.id.content_frame).setVisibility(View.GONE);

            FrameLayout.LayoutParams fullParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.MATCH_PARENT);

            // MATCH_PARENT in both directions makes the custom view fill the container that was
            // just made visible.
            customViewContainer.addView(view, fullParams);
        }
    }
}
