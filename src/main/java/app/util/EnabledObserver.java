package app.util;

public final class EnabledObserver implements d.s.p {
  public EnabledObserver(d.s.m target) {
    this.target = target;
  }
  
  public final d.s.m target;

  @Override
  public final void a(Object value) {
    d.s.o liveData = target;
    Boolean isRequestingLocation = (Boolean) value;
    // True unless location is being requested while a URL value is already set.
    liveData.j(!isRequestingLocation || ImageStateHolder.urlLiveData.d() == null);
  }
}
