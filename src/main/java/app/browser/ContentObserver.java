/*
 * Watches SiteTheme changes and repaints the fragment's action bar background, pairing the new
 * theme with the latest bitmap in ImageStateHolder's bitmap mediator. ImageObserver does the
 * mirror pairing, and requireNonNull throws if the fragment is null.
 */
package app.browser;

import app.location.theme.SiteTheme;
import app.util.ImageStateHolder;

import androidx.lifecycle.Observer;

import java.util.Objects;

public final class ContentObserver implements Observer<SiteTheme> {
    
    public final ReloadableFragment fragment;

    @Override
    public final void onChanged(SiteTheme siteTheme) {
        ReloadableFragment fragment = this.fragment;
        Objects.requireNonNull(fragment);
        ImageStateHolder imageStateHolder = ImageStateHolder.INSTANCE;
        fragment.setActionBarBackground(imageStateHolder.getBitmapMediator().getValue(), siteTheme);
    }

    public ContentObserver(ReloadableFragment fragment) {
        this.fragment = fragment;
    }
}
