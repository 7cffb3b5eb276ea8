package im.common;

/** Runs another Runnable, logging whatever it throws instead of letting it escape. */
public class RunnableProtected implements Runnable {
	public static Runnable insteadOf(Runnable underlying) {
		return new RunnableProtected(underlying);
	}

	private final Runnable _underlying;

	private RunnableProtected(Runnable underlying) {
		_underlying = underlying;
	}

	@Override
	public void run() {
		try {
			_underlying.run();
		} catch (Throwable theError) {
			Errors.handleSilently(theError, "Unhandled error in " + _underlying);
		}
	}
}
