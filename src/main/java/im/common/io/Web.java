/*
 * Fetches the body of a URL as a string with a plain GET, either directly through readUrlSync or
 * wrapped by Observable.fromSync so that the request runs when the function is invoked. Any
 * failure, including a status other than 200, is rethrown through ProgramError.insteadOf.
 */
package im.common.io;

import im.common.Ensure;
import im.common.ProgramError;
import im.common.functions.Functions;
import im.common.rx.Observable;
import im.common.testing.TestBase;

import java.io.StringWriter;
import java.net.HttpURLConnection;
import java.net.URL;

import org.apache.commons.io.IOUtils;
import org.junit.Test;

public class Web {
	public static URL makeUrl(String url) {
		try {
			return new URL(url);
		} catch (Exception exception) {
			throw ProgramError.insteadOf(exception);
		}
	}
	
	public static Observable<String> readUrl(String url) {
		// The string is parsed here, so a malformed URL throws before any Observable exists.
		return readUrl(makeUrl(url));
	}
	
	public static Observable<String> readUrl(final URL url) {
		return Observable.fromSync(new Functions.Func<String>() {
			@Override
			public String run() {
				return readUrlSync(url);
			}
		});
	}
	
	public static String readUrlSync(URL url) {
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection)url.openConnection();
			connection.setRequestMethod("GET");

			connection.setDoOutput(true);
			// The 10000 ms limit covers reads only; connecting uses the connection's default
			// timeout.
			connection.setReadTimeout(10000);

			connection.connect();
			// Only 200 counts as success; a 204 or a 404, for example, throws with the code and
			// the URL in the message.
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
				throw ProgramError.withMessage("Got response %s reading %s", connection.getResponseCode(), url);
			StringWriter writer = new StringWriter();
			// IOUtils.copy here decodes the body with the platform default charset.
			IOUtils.copy(connection.getInputStream(), writer);
			return Ensure.notNull(writer.toString());
		} catch (Exception exception) {
			throw ProgramError.insteadOf(exception);
		} finally {
			if (connection != null) {
				// Runs on success and on failure alike, releasing the connection once the body is
				// read or the request fails.
				connection.disconnect();
			}
		}
	}
	
	public static class Tests extends TestBase {
		@Test
		public void testReadInsideMind() {
			String result = readUrl("http://www.sample-site.example").single();
			assertContains("Jordan", result);
			assertContains("Morgan", result);
		}
	}
}
