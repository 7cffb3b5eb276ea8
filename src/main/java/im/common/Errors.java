/*
 * Two ways to report a Throwable: handle prints it to standard error and passes a subject and body
 * to Support.notify, while handleSilently only writes it with a context message to Log.
 */
package im.common;

import static im.common.Ensure.notNull;

import im.common.communication.Support;
import im.common.logs.Log;
import im.common.time.Clock;

public class Errors {
	public static void handle(final Throwable theError) {
		System.err.println(theError.toString());
		theError.printStackTrace();

		String subject = "Error on " + Habitat.machineName() + " " + Clock.now().toStringSortable();
		String body = notNull(theError.toString());
		Support.notify(subject, body);
	}

	public static void handleSilently(Throwable theError, String message) {
		Log.error(theError.toString() + "\n" + message);
		Log.stackTrace(theError);
	}

	private Errors() {
		// don't instantiate this class
	}
}
