/*
 * Holds a deadline fixed at construction as Clock.now plus a span. check throws a ProgramError
 * naming the task once Clock.now is past that deadline. Because both steps read Clock, faking the
 * clock also affects when a timeout fires. The nested test loops on checkSlow until the error
 * arrives.
 */
package im.common.threading;

import im.common.Ensure;
import im.common.ProgramError;
import im.common.testing.TestBase;
import im.common.time.Clock;
import im.common.time.DateTime;
import im.common.time.TimeSpan;

import org.junit.Test;

public class TimeOut {

  public static class Tests extends TestBase {
    @Test
    public void testTimeOut() {
      boolean caught = false;
      boolean ranOnce = false;
      TimeOut timeout = TimeOut.lasting(TimeSpan.fromMilliseconds(100), "Simulation");
      try 
      {
        while(true)
        {
          // checkSlow sleeps 1 ms on each pass, so the loop waits on real time instead of
          // spinning.
          timeout.checkSlow();
          ranOnce = true;
        }
      }
      catch (Exception theError)
      {
        caught = true;
        assertContains("Simulation", Ensure.notNull(theError.toString()));
        assertTrue("check we didn't get an error the first time around", ranOnce);
        assertTrue("check we did get an error", caught);
      }
    }
  }

  public static final TimeSpan defaultTime = TimeSpan.fromSeconds(10);

  public static TimeOut lasting(TimeSpan time, String thingToTimeOut) {
    return new TimeOut(time, thingToTimeOut);
  }

  public static TimeOut named(String thingToTimeOut) {
    return new TimeOut(defaultTime, thingToTimeOut);
  }

  private final DateTime _endTime;
  private final String _message;

  private TimeOut(TimeSpan time, String message) {
    // The deadline is set here, so the span counts from construction, not from the first check.
    _endTime = Clock.now().add(time);
    _message = "Timed out " + message + " after " + time.toString();
  }

  public void check() {
    if (Clock.now().isAfter(Ensure.notNull(_endTime))) {
      throw ProgramError.withMessage(_message);
    }
  }

  public void checkSlow() {
    check();
    ThreadEx.sleep(1);
  }
}
