/*
 * Passes one value from a setting thread to any number of waiting threads: a latch with a count of
 * one marks that a value exists, and the object's own lock guards the value.
 */
package im.common.threading;

import im.common.ProgramError;
import im.common.time.TimeSpan;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nullable;

/** A value that one thread sets once and others wait for. Later sets are ignored. */
public class FutureValue<T> {
  public static <T> FutureValue<T> create() {
    return new FutureValue<T>();
  }

  private final CountDownLatch _isSet = new CountDownLatch(1);
  @Nullable private T _value;

  private FutureValue() { }

  public T get() {
    return get(TimeSpan.forever);
  }

  @SuppressWarnings("null")
  public T get(TimeSpan timeout) {
    try {
      if (!_isSet.await(timeout.totalMilliseconds(), TimeUnit.MILLISECONDS)) {
        throw ProgramError.withMessage("Timed out waiting for a value after " + timeout);
      }
    } catch (InterruptedException theException) {
      throw ProgramError.insteadOf(theException);
    }
    synchronized (this) {
      return _value;
    }
  }

  public void set(T value) {
    synchronized (this) {
      // A zero count means a value was already set, so this one is dropped.
      if (_isSet.getCount() == 0) return;
      _value = value;
      // Counted down only after storing, so every released waiter reads the new value.
      _isSet.countDown();
    }
  }
}
