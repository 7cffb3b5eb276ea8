/*
 * Holds a moment as epoch milliseconds plus a time zone used only for display; arithmetic and
 * comparison use the milliseconds alone, while the sortable strings render in that zone and the
 * JSON string in UTC.
 */
package im.common.time;

import java.time.Instant;
import java.time.format.DateTimeFormatter;
import java.util.GregorianCalendar;
import java.util.TimeZone;

/** A moment, shown in the time zone it was made in. */
public class DateTime {
  private static final DateTimeFormatter sortable = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
  private static final DateTimeFormatter sortableShort = DateTimeFormatter.ofPattern("yyyyMMdd-HHmmss");

  public static DateTime create(GregorianCalendar calendar) {
    return new DateTime(calendar.getTimeInMillis(), calendar.getTimeZone());
  }

  /** Reads the ISO-8601 form that toStringJson writes. */
  public static DateTime fromJson(String json) {
    // The parsed text keeps no zone of its own here, so the result displays in UTC.
    return new DateTime(Instant.parse(json).toEpochMilli(), TimeZones.UTC);
  }

  private final long _millis;
  private final TimeZone _zone;

  private DateTime(long millis, TimeZone zone) {
    _millis = millis;
    _zone = zone;
  }

  public DateTime add(TimeSpan time) {
    return new DateTime(_millis + time.totalMilliseconds(), _zone);
  }

  public boolean isAfter(DateTime other) {
    // Only the instant counts, so values made in different zones still compare correctly.
    return _millis > other._millis;
  }

  public DateTime subtract(TimeSpan time) {
    return new DateTime(_millis - time.totalMilliseconds(), _zone);
  }

  public long timeInMillis() {
    return _millis;
  }

  /** ISO-8601 in UTC, such as 2014-03-01T12:30:00Z */
  public String toStringJson() {
    return Instant.ofEpochMilli(_millis).toString();
  }

  public String toStringSortable() {
    return sortable.format(Instant.ofEpochMilli(_millis).atZone(_zone.toZoneId()));
  }

  /** Safe in a file name */
  public String toStringSortableShort() {
    // A moment at 12:30:00 on 2014-03-01 in the stored zone comes out as 20140301-123000, with no
    // colons or spaces.
    return sortableShort.format(Instant.ofEpochMilli(_millis).atZone(_zone.toZoneId()));
  }
}
