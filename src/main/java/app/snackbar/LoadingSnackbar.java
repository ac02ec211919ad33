package app.snackbar;

import android.graphics.drawable.AnimationDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.google.android.material.snackbar.BaseTransientBottomBar;

import androidx.core.view.ViewCompat;
import androidx.core.view.ViewPropertyAnimatorCompat;

import com.google.android.material.snackbar.ContentViewCallback;

import edu.mbl.m.R;

public class LoadingSnackbar extends BaseTransientBottomBar<LoadingSnackbar> {
    // Tag for logging
    public static final String TAG = "a";

    /**
     * Constructor for the transient bottom bar.
     *
     * @param parent   The parent for this transient bottom bar.
     * @param content  The content view for this transient bottom bar.
     * @param callback The content view callback for this transient bottom bar.
     */
    public LoadingSnackbar(ViewGroup parent, View content, SpinnerCallback callback) {
        super(parent, content, callback);
    }

    /**
     * The view is scaled vertically to show and collapse the bar, and the busy-box animation runs
     * only while the view is shown.
     */
    public static class SpinnerCallback implements ContentViewCallback {

        public final AnimationDrawable spinner;
        public final View view;

        public SpinnerCallback(View view) {
            this.view = view;
            // The busy-box image must hold an AnimationDrawable, or this cast throws at
            // construction.
            spinner = (AnimationDrawable) ((ImageView) view.findViewById(R.id.snack_busyBox)).getDrawable();
        }

        @Override
        public void animateContentOut(int delay, int duration) {
            // The view is reset to full height first, so the collapse to zero always starts from 1
            // even after an interrupted animation.
            view.setScaleY(1f);
            ViewPropertyAnimatorCompat animator = ViewCompat.animate(view);
            animator.scaleY(0f);
            animator.setDuration(duration);
            animator.setStartDelay(delay);
            spinner.stop();
        }

        @Override
        public void animateContentIn(int delay, int duration) {
            // The spinner is started before the view grows from zero height, so it is already
            // animating when it becomes visible.
            spinner.start();
            view.setScaleY(0f);
            ViewPropertyAnimatorCompat animator = ViewCompat.animate(view);
            animator.scaleY(1f);
            animator.setDuration(duration);
            animator.setStartDelay(delay);
        }
    }
}
