package app.browser;

import android.graphics.Bitmap;

import java.util.Objects;

import app.location.theme.SiteTheme;
import app.util.ImageStateHolder;

public final class ImageObserver implements d.s.p {
    
    public final ReloadableFragment fragment;

    @Override
    public final void a(Object obj) {
        ReloadableFragment fragment = this.fragment;
        Bitmap bitmap = (Bitmap) obj;
        Objects.requireNonNull(fragment);
        ImageStateHolder imageStateHolder = ImageStateHolder.instance;
        fragment.applyTheme(bitmap, ImageStateHolder.stateLiveData.d());
    }

    public ImageObserver(ReloadableFragment fragment) {
        this.fragment = fragment;
    }
}
