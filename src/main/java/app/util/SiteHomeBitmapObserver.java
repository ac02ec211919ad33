/*
 * Feeds a MediatorLiveData with ImageStateHolder's current bitmap only while the site home is
 * showing, and with null at all other times.
 */
package app.util;

import android.graphics.Bitmap;

import androidx.lifecycle.MediatorLiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.Observer;

public final class SiteHomeBitmapObserver implements Observer<Boolean> {
  public SiteHomeBitmapObserver(MediatorLiveData<Bitmap> target) {
    this.target = target;
  }
  
  public final MediatorLiveData<Bitmap> target;

  @Override
  public final void onChanged(Boolean isShowingSiteHome) {
    MutableLiveData<Bitmap> liveData = target;
    Bitmap bitmap = ImageStateHolder.INSTANCE.getBitmapLiveData().getValue();
    if (bitmap != null) {
      // For example, if a bitmap exists but the flag is false, the output is null. With no bitmap,
      // the output is null whatever the flag is.
      if (!isShowingSiteHome) {
        bitmap = null;
      }
    } else {
      bitmap = null;
    }
    liveData.setValue(bitmap);
  }
}
