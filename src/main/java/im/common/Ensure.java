/*
 * Argument guards that return the checked value so a call can wrap an expression inline, throwing
 * ProgramError when a check fails.
 */
package im.common;

import javax.annotation.Nullable;

public class Ensure {
	public static String notBlank(String name, @Nullable String value) {
		if (name.isEmpty()) { throw new ProgramError("Parameter name was blank"); }
		if (null == value) { throw new ProgramError("Parameter " + name + " was null"); }
		// Only emptiness is tested, so a value made of spaces passes.
		if (value.isEmpty()) { throw new ProgramError("Parameter " + name + " was blank"); }
		return value;
	}

	public static <T> T notNull(String name, @Nullable T value) {
		if (name.isEmpty()) { throw new ProgramError("Parameter name was blank"); }
		if (null == value) { throw new ProgramError("Parameter " + name + " was null"); }
		return value;
	}

	/**
	 * Single-argument form for call sites without a parameter name, so its message is generic.
	 */
	public static <T> T notNull(@Nullable T value) {
		if (null == value) { throw new ProgramError("value was null"); }
		return value;
	}

	private Ensure() {
		// don't instantiate this class
	}
}
