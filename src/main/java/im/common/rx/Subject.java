package im.common.rx;

import im.common.Disposable;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** An observable that passes on each value given to it to those subscribed at the time. */
public class Subject<T> extends Observable<T> {
  public static <T> Subject<T> create() {
    return new Subject<T>();
  }

  private final List<ObserverBase<T>> _observers = new CopyOnWriteArrayList<>();

  protected Subject() {
  }

  public void onNext(T value) {
    for (ObserverBase<T> observer : _observers) observer.onNext(value);
  }

  @Override
  public Disposable subscribe(final ObserverBase<T> observer) {
    _observers.add(observer);
    return new Disposable() {
      @Override
      public void close() {
        _observers.remove(observer);
      }
    };
  }
}
