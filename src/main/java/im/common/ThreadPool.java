/*
 * Process-wide pool on one static ScheduledThreadPoolExecutor: run hands it tasks, at once or
 * after a delay, each wrapped by RunnableProtected.insteadOf. awaitTermination returns true only
 * once a shut-down pool has finished its tasks, so shutdown must be called first.
 */
package im.common;

import im.common.testing.TestBase;
import im.common.threading.AtomicString;
import im.common.threading.TimeOut;
import im.common.time.TimeSpan;

import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

public class ThreadPool {
	public static class Tests extends TestBase {
		@Test
		public void testThreadPool() {
			final AtomicString theString = AtomicString.create("");

			ThreadPool.run(new Runnable() {
				@Override
				public void run() {
					theString.add("a");
				}
			});

			TimeOut timeout = TimeOut.lasting(TimeSpan.fromSeconds(2), "waiting for threadpool item");

			// Polls until the pooled task's append becomes visible, calling checkSlow on a
			// two-second TimeOut each pass.
			while (!theString.toString().equals("a")) {
				timeout.checkSlow();
			}
		}
	}

	public static boolean awaitTermination(TimeSpan timespan) {
		try {
			return _executor.awaitTermination(timespan.totalMilliseconds(), TimeUnit.MILLISECONDS);
		} catch (InterruptedException theException) {
			// InterruptedException is checked, so it comes back wrapped in a ProgramError.
			throw ProgramError.insteadOf(theException);
		}
	}

	public static void run(Runnable runnable) {
		_executor.execute(RunnableProtected.insteadOf(runnable));
	}

	public static void run(Runnable runnable, TimeSpan delay) {
		_executor.schedule(RunnableProtected.insteadOf(runnable), delay.totalMilliseconds(), TimeUnit.MILLISECONDS);
	}

	public static void shutdown() {
		_executor.shutdown();
	}

	private static final ScheduledThreadPoolExecutor _executor = new ScheduledThreadPoolExecutor(20);

	static {
		_executor.setMaximumPoolSize(20);
		_executor.setKeepAliveTime(200, TimeUnit.SECONDS);
	}

	private ThreadPool() {
		// don't instantiate this class
	}
}
