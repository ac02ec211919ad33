package app.util;

import android.graphics.Bitmap;

public final class SiteHomeBitmapObserver implements d.s.p {
  public SiteHomeBitmapObserver(d.s.m target) {
    this.target = target;
  }
  
  public final d.s.m target;

  @Override
  public final void a(Object value) {
    d.s.o liveData = target;
    Boolean isShowingSiteHome = (Boolean) value;
    // The latest bitmap is read here because the observed value is only the site-home flag.
    Bitmap bitmap = ImageStateHolder.bitmapLiveData.d();
    if (bitmap != null) {
      if (!isShowingSiteHome) {
        bitmap = null;
      }
    } else {
      bitmap = null;
    }
    // Null unless a bitmap exists and site home is showing.
    liveData.j(bitmap);
  }
}
