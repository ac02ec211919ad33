/*
 * An image view showing the busybox drawable whose frame animation starts when the view becomes
 * VISIBLE and stops for INVISIBLE or GONE. The casts assume the drawable is still an
 * AnimationDrawable, so replacing the image with another kind would throw ClassCastException.
 */
package welbemex.kurogo.views;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

import edu.mbl.m.R;

/**
 * An image which indicates various states (ex: loading) by animating while visible.
 */
public class BusyBox extends AppCompatImageView {

    public BusyBox(Context context, AttributeSet attrs) {
        super(context, attrs);
        setImageResource(R.drawable.busybox);
    }

    @Override
    public void setVisibility(int visibility) {
        super.setVisibility(visibility);
        if (visibility == VISIBLE) {
            AnimationDrawable animation = (AnimationDrawable) getDrawable();
            animation.start();
        } else {
            AnimationDrawable animation = (AnimationDrawable) getDrawable();
            animation.stop();
        }
    }
}
