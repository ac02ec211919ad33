/*
 * Tints the drawable black with SRC_ATOP, which keeps its alpha but replaces its colours, when
 * run.
 */
package app.ui.tasks;

import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;

public final class ColorFilterTask implements Runnable {
    public final Drawable drawable;

    public ColorFilterTask(Drawable icon) {
        drawable = icon;
    }

    @Override
    public void run() {
        drawable.setColorFilter(Color.BLACK, PorterDuff.Mode.SRC_ATOP);
    }
}
