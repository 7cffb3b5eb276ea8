/*
 * Checks that FutureValue.get returns a value set later from a ThreadPool thread, and also a value
 * set before get is called with a one-millisecond timeout.
 */
package im.common.threading;

import im.common.ThreadPool;
import im.common.testing.TestBase;
import im.common.time.TimeSpan;

import org.junit.Test;

public class FutureValueTests {
  public static class Tests extends TestBase {
    @Test
    public void testvalueFromOtherThread() {
      final FutureValue<String> future = FutureValue.create();

      ThreadPool.run(new Runnable() { public void run() { 
        // The pause gives get time to start waiting before the value is set.
        ThreadEx.sleep(100);
        future.set("furby");
      }});

      String result = future.get();
      assertEquals("furby", result);
    }

    @Test
    public void testValueImmediately() {
      FutureValue<String> future = FutureValue.create();
      future.set("green");
      assertEquals("green", future.get(TimeSpan.fromMilliseconds(1)));
    }
  }
}
