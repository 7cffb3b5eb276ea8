/*
 * Holds a shared UTC zone, which DateTime.fromJson gives its results.
 */
package im.common.time;

import java.util.TimeZone;

public class TimeZones {
  public static final TimeZone UTC = TimeZone.getTimeZone("UTC");

  private TimeZones() { }
}
