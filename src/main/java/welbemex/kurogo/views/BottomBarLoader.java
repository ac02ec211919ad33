/*
 * A bottom bar that switches between a loading state and an offline state. Loading shows an
 * animated busy image with "updating" text; offline shows a refresh button with offline-content
 * text. Callers set the mode and supply the refresh click listener, and the busy animation is tied
 * to attachment to the window.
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

import edu.mbl.m.R;

/**
 * A UI element for indicating whether the user is viewing offline content.
 */
public class BottomBarLoader extends LinearLayout {
    public enum IndicatorMode {
        Loading,
        Offline,
    }

    public final ImageView busyBox;
    public final ImageView refreshButton;
    public final TextView loaderText;
    /**
     * Stays null until setIndicatorMode is first called; it is volatile so that getIndicatorMode
     * sees writes made on other threads.
     */
    public volatile IndicatorMode indicatorMode;

    public BottomBarLoader(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Inflating with attach set to true adds the layout's children to this view, which the
        // findViewById calls below depend on.
        LayoutInflater
                .from(context)
                .inflate(R.layout.bottom_bar_loader, this, true);

        busyBox = (ImageView) findViewById(R.id.busyBox);
        refreshButton = (ImageView) findViewById(R.id.bottomBarRefreshButton);
        loaderText = (TextView) findViewById(R.id.bottomBarLoaderText);
    }

    public IndicatorMode getIndicatorMode() {
        return indicatorMode;
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        // The animation runs only while the view is attached and the busy image is visible; the
        // cast assumes the busyBox drawable is an AnimationDrawable.
        if (busyBox.getVisibility() == VISIBLE) {
            AnimationDrawable animation = (AnimationDrawable) busyBox.getDrawable();
            animation.start();
        }
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (busyBox.getVisibility() == VISIBLE) {
            AnimationDrawable animation = (AnimationDrawable) busyBox.getDrawable();
            animation.stop();
        }
    }

    public void setIndicatorMode(IndicatorMode loaderMode) {
        indicatorMode = loaderMode;

        // A null mode throws NullPointerException here after the field is already set. The return
        // ends the Loading case, and Offline simply reaches the end.
        switch (loaderMode) {
            case Loading:
                busyBox.setVisibility(VISIBLE);
                refreshButton.setVisibility(GONE);
                loaderText.setText(getContext().getString(R.string.common_updating));
                return;
            case Offline:
                busyBox.setVisibility(GONE);
                refreshButton.setVisibility(VISIBLE);
                loaderText.setText(getContext().getString(R.string.showing_offline_content));
        }
    }

    public void setRefreshButtonListener(View.OnClickListener listener) {
        refreshButton.setOnClickListener(listener);
    }
}
