/*
 * Success-or-failure outcomes, with an optional value on the ValueResult subclasses. A plain
 * success is one shared SuccessResult, while failure always builds a FailureValueResult, which
 * also serves as a valueless failure. Results combine with and, where a failure wins and two
 * failures join their messages, and withValue turns a plain result into a valued one.
 */
package im.common;

import im.common.logs.Log;

public abstract class Result {
	private static class FailureValueResult<T> extends ValueResult<T> {

		private final String _errorMessage;

		public FailureValueResult(String errorMessage) {
			// A failure must carry a non-empty message, so failure("") throws ProgramError.
			_errorMessage = Ensure.notBlank("errorMessage", errorMessage);
		}

		@Override
		public Result and(final Result otherResult) {
			if (otherResult.failed()) {
				// Both failed, so the messages are joined: "disk full" and "timeout" give "disk
				// full; timeout".
				return failure(_errorMessage + "; " + otherResult.errorMessage());
			}

			return this;
		}

		@Override
		public String errorMessage() {
			return _errorMessage;
		}

		@Override
		public boolean failed() {
			return true;
		}

		@Override
		public Result toResult() {
			return this;
		}

		@Override
		public String toString() {
			return "Failed: " + _errorMessage;
		}

		@Override
		public T value() {
			throw new ProgramError("The result was a failure and has no value");
		}

		@Override
		public boolean wasSuccessful() {
			return false;
		}
	}

	private static class SuccessResult extends Result {
		@Override
		public Result and(final Result otherResult) {
			// Keeps this success unless the other result failed, in which case that failure is
			// returned.
			return otherResult.wasSuccessful() ? this : otherResult;
		}

		@Override
		public String errorMessage() {
			throw new ProgramError("The result was successful and has no error message");
		}

		@Override
		public boolean failed() {
			return false;
		}

		@Override
		public String toString() {
			return "Success";
		}

		@Override
		public boolean wasSuccessful() {
			return true;
		}
	}

	private static class SuccessValueResult<T> extends ValueResult<T> {
		private final T _value;

		public SuccessValueResult(T value) {
			_value = value;
		}

		@Override
		public Result and(final Result otherResult) {
			return otherResult.wasSuccessful() ? this : otherResult;
		}

		@Override
		public String errorMessage() {
			throw new ProgramError("The result was successful and has no error message");
		}

		@Override
		public boolean failed() {
			return false;
		}

		@Override
		public Result toResult() {
			// Drops the value and returns the shared plain success.
			return _success;
		}

		@Override
		public String toString() {
			// Long values are cut to 80 characters, so a 100-character value shows its first 77
			// characters plus "...".
			return "Success: " + StringEx.leftElipsis(_value, 80);
		}

		@Override
		public T value() {
			return _value;
		}

		@Override
		public boolean wasSuccessful() {
			return true;
		}
	}

	public static <T> ValueResult<T> failure(String errorMessage) {
		return new FailureValueResult<T>(errorMessage);
	}

	public static <T> ValueResult<T> failureWithLog(String errorMessage) {
		Log.error(errorMessage);
		return Result.failure(errorMessage);
	}

	public static Result success() {
		return _success;
	}

	public static <T> ValueResult<T> success(T value) {
		return new SuccessValueResult<T>(value);
	}

	/**
	 * The single instance returned by every call to success() without a value.
	 */
	private static final Result _success = new SuccessResult();

	public abstract Result and(Result otherResult);

	public abstract String errorMessage();

	public abstract boolean failed();

	public abstract String toString();

	public abstract boolean wasSuccessful();

	public <T> ValueResult<T> withValue(T successValue) {
		if (this.wasSuccessful()) {
			return Result.success(successValue);
		}

		// A failure carries its message over into the new valued failure.
		return Result.failure(this.errorMessage());
	}
}
