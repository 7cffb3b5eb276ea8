/*
 * Unchecked exception for programming errors, mostly built through static factories that return
 * RuntimeException so callers can write throw ProgramError.withMessage(...).
 */
package im.common;

import static im.common.Ensure.notNull;

public class ProgramError extends RuntimeException {
	private static final long serialVersionUID = -4905059742337319990L;

	public static RuntimeException insteadOf(Throwable throwable) {
		// A runtime exception comes back as the same object; a checked one is wrapped with its
		// message, or its toString when the message is null, and kept as the cause.
		if (throwable instanceof RuntimeException) {
			return (RuntimeException) throwable;
		}
		return new ProgramError(notNull(StringEx.denull(throwable.getMessage(), throwable.toString())), throwable);
	}

	public static RuntimeException notImplementedYet() {
		return withMessage("not implemented yet");
	}

	public static RuntimeException withMessage(String message) {
		return new ProgramError(message);
	}

	public static RuntimeException withMessage(String format, Object... arguments) {
		// A format that does not match its arguments throws from String.format before any
		// ProgramError exists.
		return withMessage(notNull(String.format(format, arguments)));
	}

	protected ProgramError() {
		super();
	}

	protected ProgramError(final String message) {
		super(message);
	}

	protected ProgramError(final String message, final Throwable cause) {
		super(message, cause);
	}

	protected ProgramError(final Throwable cause) {
		super(cause);
	}

}
