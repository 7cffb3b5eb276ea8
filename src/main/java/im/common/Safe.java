/*
 * Conversions that turn failures into fixed fallbacks instead of exceptions, "[ERROR]" for text
 * and 0 for numbers, with format and string logging the error through Errors.handleSilently.
 */
package im.common;

import static im.common.Ensure.notNull;

import im.common.testing.TestBase;

import javax.annotation.Nullable;

import org.junit.Test;

public class Safe {
	public static class Tests extends TestBase {
		@Test
		public void testSafeString() {
			assertEquals("", Safe.string(null));
			assertEquals("1", Safe.string(1));
			assertEquals("hello", Safe.string("hello"));
		}
	}

	public static String format(String message, Object... arguments) {
		try {
			return notNull(String.format(message, arguments));
		} catch (Exception theError) {
			Errors.handleSilently(theError, "Failed to format string - message was " + message);
			return "[ERROR]";
		}
	}

	public static int integer(String toParse) {
		try {
			return Integer.parseInt(toParse);
		} catch (Exception theException) {
			// Null, empty or non-numeric text such as "12a" gives 0, which cannot be told apart
			// from a parsed "0".
			return 0;
		}
	}

	public static String string(@Nullable Object value) {
		try {
			if (null == value) {
				return "";
			}

			String result = value.toString();
			// A toString that returns null is also mapped to the empty string.
			return null == result ? "" : result;
		} catch (Throwable theError) {
			Errors.handleSilently(theError, "trying to get a string representation");
			return "[ERROR]";
		}
	}

	private Safe() {
		// don't instantiate this class
	}
}
