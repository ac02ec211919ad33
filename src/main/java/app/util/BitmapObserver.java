package app.util;

import android.graphics.Bitmap;

import androidx.lifecycle.MediatorLiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.Observer;

public final class BitmapObserver implements Observer<Bitmap> {
  public BitmapObserver(MediatorLiveData<Bitmap> target) {
    this.target = target;
  }
  
  public final MediatorLiveData<Bitmap> target;

  @Override
  public final void onChanged(Bitmap bitmap) {
    MutableLiveData<Bitmap> liveData = target;
    // A null visibility value counts as hidden, because only Boolean.TRUE lets the bitmap through.
    // Only pass the bitmap on while the image is meant to be visible
    liveData.setValue(!Boolean.TRUE.equals(ImageStateHolder.INSTANCE.getVisibleLiveData().getValue()) ? null : bitmap);
  }
}
