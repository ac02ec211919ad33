package app.util;

import android.net.Uri;

import app.links.LinkInfo;
import app.links.MutableLink;

import e.g.a.x;

public final class UriRequestObserver implements d.s.p {
  public static final UriRequestObserver INSTANCE = new UriRequestObserver();

  @Override
  public final void a(Object value) {
    LinkInfo link = (MutableLink) value;
    ImageStateHolder imageStateHolder = ImageStateHolder.INSTANCE;
    // A null link does nothing; otherwise the request is built from the link's original URI and
    // given ImageStateHolder.bitmapTarget.
    if (link != null) {
      e.g.a.t picasso = e.g.a.t.e();
      Uri uri = link.getOriginalUri();
      new x(picasso, uri, 0).e(ImageStateHolder.bitmapTarget);
    }
  }
}
