/*
 * Watches Bitmap changes and repaints the fragment's action bar background, pairing the new bitmap
 * with the current SiteTheme from ImageStateHolder's state LiveData. This mirrors ContentObserver,
 * so either change redraws with both values.
 */
package app.browser;

import android.graphics.Bitmap;

import androidx.lifecycle.Observer;

import java.util.Objects;

import app.location.theme.SiteTheme;
import app.util.ImageStateHolder;

public final class ImageObserver implements Observer<Bitmap> {
    
    public final ReloadableFragment fragment;

    @Override
    public final void onChanged(Bitmap bitmap) {
        ReloadableFragment fragment = this.fragment;
        Objects.requireNonNull(fragment);
        ImageStateHolder imageStateHolder = ImageStateHolder.INSTANCE;
        fragment.setActionBarBackground(bitmap, imageStateHolder.getStateLiveData().getValue());
    }

    public ImageObserver(ReloadableFragment fragment) {
        this.fragment = fragment;
    }
}
