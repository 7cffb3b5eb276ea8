/*
 * Supplies the current time in UTC or the local zone, and can be faked for tests. In Offset mode
 * the real time is shifted by a stored difference, so the faked time keeps advancing. In Fixed
 * mode the stored instant is returned unchanged. All state is static and shared by every caller.
 */
package im.common.time;

import java.util.GregorianCalendar;
import java.util.Locale;

public class Clock {
  /**
   * Holds the offset in milliseconds in Offset mode and the absolute instant in Fixed mode.
   */
  private static long _fakeTimeMillis = 0;  
  private static FakeTimeMode _fakeTimeMode = FakeTimeMode.Real;

  private enum FakeTimeMode {
    Real,
    Offset,
    Fixed,
  }

  public static DateTime now() {
    return nowAdjust(new GregorianCalendar(TimeZones.UTC, Locale.US));
  }

  private static DateTime nowAdjust(GregorianCalendar date) {
    if (_fakeTimeMode != FakeTimeMode.Real) {
      if (_fakeTimeMode == FakeTimeMode.Offset) {
        date.setTimeInMillis(date.getTimeInMillis() + _fakeTimeMillis);
      } else {
        date.setTimeInMillis(_fakeTimeMillis);
      }
    }
    return DateTime.create(date);
  }

  public static DateTime nowLocal() {
    return nowAdjust(new GregorianCalendar(Locale.US));
  }

  public static DateTime secondsAgo(int seconds) {
    return now().subtract(TimeSpan.fromSeconds(seconds));
  }

  public static void setFakeTime(DateTime date) {
    // For example, a date one hour ahead of now stores 3,600,000, so every later read is one hour
    // ahead of the real clock.
    _fakeTimeMillis =  date.timeInMillis() - System.currentTimeMillis();
    _fakeTimeMode = FakeTimeMode.Offset;
  }

  public static void setFakeTimeFixed(DateTime date) {
    _fakeTimeMillis = date.timeInMillis();
    _fakeTimeMode = FakeTimeMode.Fixed;
  }

  public static void setRealTime() { 
    _fakeTimeMode = FakeTimeMode.Real; 
  }

  public static long utcTimeInMillis() {
    if (_fakeTimeMode == FakeTimeMode.Real) {
      return System.currentTimeMillis();
    }
    if (_fakeTimeMode == FakeTimeMode.Offset) {
      return System.currentTimeMillis() + _fakeTimeMillis;
    }
    return _fakeTimeMillis;
  }
}
