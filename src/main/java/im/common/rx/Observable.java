/*
 * Every observable works through subscribe alone: factories call the observer straight away or
 * through a scheduler, and operators wrap their source in a new Observable whose subscribe
 * subscribes to that source with a Forwarding observer. Forwarding passes the end and any error
 * downstream, so each operator only decides what onNext does. The blocking calls first and single
 * subscribe, wait on a FutureValue that the observer fills, and turn a failure into a
 * ProgramError.
 */
package im.common.rx;

import im.common.Disposable;
import im.common.Predicate;
import im.common.ProgramError;
import im.common.Result;
import im.common.Safe;
import im.common.ValueResult;
import im.common.functions.Actions;
import im.common.functions.Functions;
import im.common.testing.TestBase;
import im.common.threading.FutureValue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;

/** A source of values that observers subscribe to; just enough Rx for its callers. */
public abstract class Observable<T> {
  /** Passes the end of a source on to the observer downstream. */
  private static abstract class Forwarding<T> extends ObserverBase<T> {
    /**
     * The next observer in the chain; subclasses send the values they keep to it.
     */
    protected final ObserverBase<T> _downstream;

    protected Forwarding(ObserverBase<T> downstream) {
      _downstream = downstream;
    }

    @Override
    public void onCompleted() {
      _downstream.onCompleted();
    }

    @Override
    public void onError(Throwable error) {
      _downstream.onError(error);
    }
  }

  /** A subscription with nothing to let go of. */
  protected static final Disposable nothing = new Disposable() {
    @Override
    public void close() {
    }
  };

  /**
   * Each subscriber hears the error during its own subscribe call, and there is nothing to close.
   */
  public static <T> Observable<T> error(final Throwable error) {
    return new Observable<T>() {
      @Override
      public Disposable subscribe(ObserverBase<T> observer) {
        observer.onError(error);
        return nothing;
      }
    };
  }

  public static <T> Observable<T> fromIterable(Iterable<T> values) {
    return fromIterable(values, Scheduler.immediate);
  }

  public static <T> Observable<T> fromIterable(final Iterable<T> values, final Scheduler scheduler) {
    return new Observable<T>() {
      @Override
      public Disposable subscribe(final ObserverBase<T> observer) {
        // The iteration and the completion run as one scheduled action. Because the subscription
        // returned is nothing, closing it does not stop a scheduled run.
        scheduler.schedule(new Actions.Action() {
          @Override
          public void run() {
            for (T value : values) observer.onNext(value);
            observer.onCompleted();
          }
        });
        return nothing;
      }
    };
  }

  /** Runs the function for each subscriber, as it subscribes. */
  public static <T> Observable<T> fromSync(final Functions.Func<T> function) {
    return new Observable<T>() {
      @Override
      public Disposable subscribe(ObserverBase<T> observer) {
        T value;
        try {
          value = function.run();
        } catch (Throwable error) {
          observer.onError(error);
          return nothing;
        }
        // onNext and onCompleted are outside the try, so an exception thrown by the observer
        // leaves subscribe and is not reported to the observer as the function's error.
        observer.onNext(value);
        observer.onCompleted();
        return nothing;
      }
    };
  }

  public abstract Disposable subscribe(ObserverBase<T> observer);

  public Disposable subscribe(final Actions.Action1<T> action) {
    // Only values reach the action; an error goes to ObserverBase's default handling, and the end
    // is ignored.
    return subscribe(new ObserverBase<T>() {
      @Override
      public void onNext(T value) {
        action.run(value);
      }
    });
  }

  /** Waits for the first value. */
  public T first() {
    return waitFor(false);
  }

  public Observable<T> observeOn(final Scheduler scheduler) {
    final Observable<T> source = this;
    return new Observable<T>() {
      @Override
      public Disposable subscribe(ObserverBase<T> observer) {
        return source.subscribe(new Forwarding<T>(observer) {
          /** The values scheduled and not yet passed on, and one for the source's end: the last to go ends it. */
          private final AtomicInteger _pending = new AtomicInteger(1);

          @Override
          public void onNext(final T value) {
            // The counter goes up before scheduling, so it cannot reach zero while a value is
            // still waiting. For example, with one value followed by the end, the count goes 1→2
            // on onNext. If onCompleted runs first it goes 2→1, which does not end the stream; the
            // scheduled run then passes the value on and goes 1→0, which ends it.
            _pending.incrementAndGet();
            scheduler.schedule(new Actions.Action() {
              @Override
              public void run() {
                _downstream.onNext(value);
                // The count drops only after the value is passed on, so the end always comes after
                // the value.
                if (_pending.decrementAndGet() == 0) _downstream.onCompleted();
              }
            });
          }

          @Override
          public void onCompleted() {
            if (_pending.decrementAndGet() == 0) _downstream.onCompleted();
          }
        });
      }
    };
  }

  /** Waits for the end, and the one value before it. */
  public T single() {
    return waitFor(true);
  }

  private T waitFor(final boolean single) {
    final FutureValue<ValueResult<T>> result = FutureValue.create();
    final List<T> values = new ArrayList<>();
    // The try-with-resources closes the subscription once a result arrives, whether this returns
    // or throws.
    try (Disposable subscription = subscribe(new ObserverBase<T>() {
      @Override
      public void onNext(T value) {
        if (!single) result.set(Result.success(value));
        synchronized (values) {
          values.add(value);
        }
      }

      @Override
      public void onCompleted() {
        synchronized (values) {
          // For example, values "a" and "b" followed by the end give a failure with the message
          // "Expected one value but there were 2".
          result.set(values.size() == 1 ? Result.success(values.get(0)) : Result.<T>failure("Expected one value but there were " + values.size()));
        }
      }

      @Override
      public void onError(Throwable error) {
        result.set(Result.<T>failure(Safe.string(error)));
      }
    })) {
      ValueResult<T> value = result.get();
      // An error from the source also arrives here, as its Safe.string text.
      if (value.failed()) throw ProgramError.withMessage(value.errorMessage());
      return value.value();
    }
  }

  public Observable<T> where(final Predicate<T> predicate) {
    final Observable<T> source = this;
    return new Observable<T>() {
      @Override
      public Disposable subscribe(ObserverBase<T> observer) {
        return source.subscribe(new Forwarding<T>(observer) {
          @Override
          public void onNext(T value) {
            // A value that fails the predicate is dropped, and the end still passes on through
            // Forwarding.
            if (predicate.apply(value)) _downstream.onNext(value);
          }
        });
      }
    };
  }

  public static class Tests extends TestBase {
    @Test
    public void testObserveOnEndsAfterTheValues() {
      // The value crosses to another thread, so this checks that the end arrives only after it,
      // which leaves single with exactly one value.
      assertEquals("a", Observable.fromIterable(Arrays.asList("a")).observeOn(Scheduler.newThread).single());
    }
  }
}
