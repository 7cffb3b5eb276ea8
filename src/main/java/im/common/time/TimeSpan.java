package im.common.time;

public class TimeSpan {
  /** Long enough to wait for anything, short enough that adding it to a date can't overflow. */
  public static final TimeSpan forever = new TimeSpan(Long.MAX_VALUE / 4);

  public static TimeSpan fromMilliseconds(long milliseconds) {
    return new TimeSpan(milliseconds);
  }

  public static TimeSpan fromMinutes(double minutes) {
    return fromSeconds(minutes * 60);
  }

  public static TimeSpan fromSeconds(double seconds) {
    return new TimeSpan(Math.round(seconds * 1000));
  }

  private final long _milliseconds;

  private TimeSpan(long milliseconds) {
    _milliseconds = milliseconds;
  }

  public long totalMilliseconds() {
    return _milliseconds;
  }

  @Override
  public String toString() {
    return this == forever ? "forever" : _milliseconds / 1000.0 + " seconds";
  }
}
