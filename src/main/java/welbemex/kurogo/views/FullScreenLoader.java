/*
 * Shows a full-screen loading layout whose busy image animates only while this view is visible.
 * When a site theme is available, it supplies the loader's background and text colors.
 */
package welbemex.kurogo.views;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.location.theme.SiteManager;
import app.location.theme.SiteTheme;

import edu.mbl.m.R;

public class FullScreenLoader extends LinearLayout {

    public final ImageView busyBox;

    public FullScreenLoader(Context context, AttributeSet attrs) {
        super(context, attrs);
        // applyTheme inflates the layout into this view, so it must run before splashBusyBox can
        // be found.
        applyTheme(context);

        busyBox = (ImageView) findViewById(R.id.splashBusyBox);
    }

    public void applyTheme(Context context) {
        LayoutInflater
                .from(context)
                .inflate(R.layout.full_screen_loader, this, true);

        SiteTheme siteTheme = SiteManager.getSiteTheme();

        // Without a site theme, the colors defined in the layout are kept.
        if (siteTheme != null) {
            View container = findViewById(R.id.fullScreenLoadingContainer);
            container.setBackgroundColor(siteTheme.fullScreenLoaderBackgroundColor);

            TextView label = (TextView) findViewById(R.id.splashTextView);
            label.setTextColor(siteTheme.fullScreenLoaderForegroundColor);
        }

    }

    @Override
    public void setVisibility(int visibility) {
        super.setVisibility(visibility);
        // The busy image's animation follows this view's own visibility; the cast assumes its
        // drawable is an AnimationDrawable.
        if (visibility == VISIBLE) {
            AnimationDrawable animation = (AnimationDrawable) busyBox.getDrawable();
            animation.start();
        } else {
            AnimationDrawable animation = (AnimationDrawable) busyBox.getDrawable();
            animation.stop();
        }
    }
}
