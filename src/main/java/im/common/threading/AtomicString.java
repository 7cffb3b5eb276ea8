/*
 * Collects text appended from several threads; add and toString lock the same instance, so a
 * reader never sees a half-finished append.
 */
package im.common.threading;

/** A string that threads can add to safely. */
public class AtomicString {
  public static AtomicString create(String value) {
    return new AtomicString(value);
  }

  private final StringBuilder _value;

  private AtomicString(String value) {
    _value = new StringBuilder(value);
  }

  public synchronized void add(String value) {
    _value.append(value);
  }

  @Override
  public synchronized String toString() {
    return _value.toString();
  }
}
