package app.util;

import android.graphics.Bitmap;

public final class BitmapObserver implements d.s.p {
  public BitmapObserver(d.s.m target) {
    this.target = target;
  }
  
  public final d.s.m target;

  @Override
  public final void a(Object value) {
    d.s.o liveData = target;
    // A null visibility value counts as hidden, because only Boolean.TRUE lets the bitmap through.
    Bitmap bitmap = (Bitmap) value;
    // Only pass the bitmap on while the image is meant to be visible
    liveData.j(!Boolean.TRUE.equals(ImageStateHolder.visibleLiveData.d()) ? null : bitmap);
  }
}
