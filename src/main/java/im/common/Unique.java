/*
 * Generates random identifiers as UUID strings in the 36-character hyphenated form.
 */
package im.common;

import static im.common.Ensure.notNull;

import java.util.UUID;

public class Unique {
	public static String id() {
		return notNull(UUID.randomUUID().toString());
	}

	private Unique() {
		// don't instantiate this class
	}
}
