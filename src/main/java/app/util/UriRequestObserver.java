/*
 * Each non-null link is loaded by Picasso from its original URI into ImageStateHolder's bitmap
 * target. A null link starts no load and leaves any earlier image in place.
 */
package app.util;

import android.net.Uri;

import app.links.MutableLink;

import androidx.lifecycle.Observer;

import com.squareup.picasso.Picasso;

public final class UriRequestObserver implements Observer<MutableLink> {
  public static final UriRequestObserver INSTANCE = new UriRequestObserver();

  @Override
  public final void onChanged(MutableLink link) {
    ImageStateHolder imageStateHolder = ImageStateHolder.INSTANCE;
    if (link != null) {
      Picasso picasso = Picasso.get();
      Uri uri = link.getOriginalUri();
      picasso.load(uri).into(imageStateHolder.getBitmapTarget());
    }
  }
}
