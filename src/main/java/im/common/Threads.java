/*
 * Sleeps the current thread, given milliseconds or a TimeSpan, through ThreadEx.
 */
package im.common;

import im.common.threading.ThreadEx;
import im.common.time.TimeSpan;

public class Threads {
	public static void sleep(long milliseconds) {
		ThreadEx.sleep((int) milliseconds);
	}

	/**
	 * Turns the span into total milliseconds and sleeps that long.
	 */
	public static void sleep(TimeSpan time) {
		sleep(time.totalMilliseconds());
	}

	private Threads() {
		// don't instantiate this class
	}
}
