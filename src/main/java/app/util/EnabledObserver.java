/*
 * Feeds a MediatorLiveData with an enabled flag based on whether location is being requested and
 * on the URL that ImageStateHolder holds.
 */
package app.util;

import androidx.lifecycle.MediatorLiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.Observer;

public final class EnabledObserver implements Observer<Boolean> {
  public EnabledObserver(MediatorLiveData<Boolean> target) {
    this.target = target;
  }
  
  public final MediatorLiveData<Boolean> target;

  @Override
  public final void onChanged(Boolean isRequestingLocation) {
    MutableLiveData<Boolean> liveData = target;
    // True when location is not being requested, or when no URL is set yet. For example,
    // requesting with a URL set gives false.
    liveData.setValue(!isRequestingLocation || ImageStateHolder.INSTANCE.getUrlLiveData().getValue() == null);
  }
}
