/*
 * String helpers for null fallbacks, truncation for display and literal splitting.
 */
package im.common;

import static im.common.Ensure.notNull;

import im.common.json.Json;
import im.common.testing.TestBase;

import java.util.regex.Pattern;

import javax.annotation.Nullable;

import org.junit.Test;

public class StringEx {
	public static class Tests extends TestBase {
		@Test
		public void testIsNullOrEmpty() {
			assertTrue(isNullOrEmpty(null));
			assertTrue(isNullOrEmpty(""));
			assertFalse(isNullOrEmpty(" "));
			assertFalse(isNullOrEmpty("hi"));
		}

		@Test
		public void testLeftElipsis() {
			assertEquals("[null]", leftElipsis(null, 10));
			assertEquals("[null]", leftElipsis(new Object() {
				@Override
				public @Nullable String toString() {
					return null;
				};
			}, 10));

			assertEquals("", leftElipsis("", 10));
			assertEquals("apple", leftElipsis("apple", -1289));
			assertEquals("apple", leftElipsis("apple", 4));
			assertEquals("apple", leftElipsis("apple", 10));
			assertEquals("appleba...", leftElipsis("applebanana", 10));
			assertEquals("app...", leftElipsis("applebanana", -3));
		}
	}

	public static String defaultToString(@Nullable Object obj) {
		if (null == obj) {
			return "[null]";
		}

		// Objects are shown as their JSON encoding cut to 1000 characters.
		return leftElipsis(Json.encode(obj), 1000);
	}

	public static String denull(@Nullable final String value1, final String value2) {
		return value1 != null ? value1 : value2;
	}

	public static String denull(@Nullable final String value1, final @Nullable String value2, final String value3) {
		// Returns the first non-null of the three, with the last as the final fallback.
		return value1 != null ? value1 : value2 != null ? value2 : value3;
	}

	public static boolean isNullOrEmpty(@Nullable String s) {
		//noinspection ConstantConditions
		return s == null || s.length() == 0;
	}

	public static String leftElipsis(@Nullable final Object obj, int length) {
		String value;

		if (obj == null) {
			value = "[null]";
		} else {
			value = obj.toString();
			if (value == null) {
				value = "[null]";
			}
		}

		// Lengths below 6 are raised to 6 so at least three characters fit before the "..."; e.g.
		// -3 becomes 6 and "applebanana" gives "app...".
		if (length < 6) {
			length = 6;
		}

		if (value.length() <= length) {
			return value;
		}

		// Keeps length - 3 characters so the result is exactly length long: "applebanana" at 10
		// gives "appleba...".
		return value.substring(0, length - 3) + "...";
	}

	public static String[] parseCommandLine(final String commandLine) {
		// Splits on each single space, so two spaces in a row give an empty token and quotes are
		// not honoured.
		return notNull(commandLine.split(" "));
	}

	public static String removePrefix(String s, String prefix) {
		if (s.startsWith(prefix)) {
			return notNull(s.substring(prefix.length()));
		}

		return s;
	}

	public static String[] split(String s, char delimiter) {
		return split(s, notNull(String.valueOf(delimiter)));
	}

	public static String[] split(String s, String delimiter) {
		// Quoting makes the delimiter literal, so "." splits on dots rather than acting as a regex
		// wildcard.
		return notNull(s.split(Pattern.quote(delimiter)));
	}

	private StringEx() {
		// don't instantiate this class
	}
}
