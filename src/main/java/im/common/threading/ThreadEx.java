/*
 * Wraps Thread.sleep so callers need not handle its checked exception.
 */
package im.common.threading;

public class ThreadEx {
  private ThreadEx() { }

  public static void sleep(int ms) {
    try {
      Thread.sleep(ms);
    } catch (Exception theException) {
      // interruptions are ignored
    }
  }
}
