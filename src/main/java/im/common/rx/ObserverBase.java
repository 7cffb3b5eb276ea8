package im.common.rx;

import im.common.Errors;

/** Hears the values of an observable; override onNext, and the others where the end matters. */
public abstract class ObserverBase<T> {
  public abstract void onNext(T value);

  public void onCompleted() {
  }

  public void onError(Throwable error) {
    Errors.handleSilently(error, "unhandled error in an observable");
  }
}
