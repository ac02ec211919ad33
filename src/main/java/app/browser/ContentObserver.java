package app.browser;

import app.location.theme.SiteTheme;
import app.util.ImageStateHolder;

import java.util.Objects;

public final class ContentObserver implements d.s.p {
    
    public final ReloadableFragment fragment;

    @Override
    public final void a(Object obj) {
        ReloadableFragment fragment = this.fragment;
        SiteTheme siteTheme = (SiteTheme) obj;
        Objects.requireNonNull(fragment);
        ImageStateHolder imageStateHolder = ImageStateHolder.instance;
        fragment.applyTheme(ImageStateHolder.bitmapMediator.d(), siteTheme);
    }

    public ContentObserver(ReloadableFragment fragment) {
        this.fragment = fragment;
    }
}
