/*
 * Records every value passed to onNext and replays the whole record to each new subscriber before
 * adding it to the live observers in Subject. Both methods hold the subject's lock, so a value
 * sent during a subscribe is neither missed by the new subscriber nor delivered to it twice.
 */
package im.common.rx;

import im.common.Disposable;
import im.common.functions.Actions;
import im.common.testing.TestBase;
import im.common.threading.AtomicString;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/** A subject that first hands each new subscriber every value it was given before. */
public class ReplaySubject<T> extends Subject<T> {
  public static <T> ReplaySubject<T> create() {
    return new ReplaySubject<T>();
  }

  private final List<T> _values = new ArrayList<>();

  private ReplaySubject() {
  }

  @Override
  public synchronized void onNext(T value) {
    _values.add(value);
    super.onNext(value);
  }

  @Override
  public synchronized Disposable subscribe(ObserverBase<T> observer) {
    // The replay runs on the subscribing thread, before subscribe returns.
    for (T value : _values) observer.onNext(value);
    return super.subscribe(observer);
  }

  public static class Tests extends TestBase {
    @Test
    public void testLateSubscriberGetsEarlierValues() {
      ReplaySubject<String> subject = ReplaySubject.create();
      subject.onNext("a");
      final AtomicString seen = AtomicString.create("");
      subject.subscribe(new Actions.Action1<String>() {
        @Override
        public void run(String value) {
          seen.add(value);
        }
      });
      subject.onNext("b");
      // "a" is replayed at subscribe and "b" arrives live, so the action sees "ab".
      assertEquals("ab", seen.toString());
      assertEquals("a", subject.first());
    }
  }
}
