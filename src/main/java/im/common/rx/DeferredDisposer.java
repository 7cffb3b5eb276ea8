package im.common.rx;

import im.common.Disposable;

import javax.annotation.Nullable;

/** Holds a subscription that is made after its owner, to let go of it with the owner. */
public class DeferredDisposer implements Disposable {
  public static DeferredDisposer create() {
    return new DeferredDisposer();
  }

  @Nullable private Disposable _underlying;

  private DeferredDisposer() {
  }

  @Override
  public synchronized void close() {
    Disposable underlying = _underlying;
    _underlying = null;
    if (underlying != null) underlying.close();
  }

  public synchronized void setTo(Disposable underlying) {
    _underlying = underlying;
  }
}
