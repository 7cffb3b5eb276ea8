package im.common.jobs;

import im.common.Result;
import im.common.ThreadPool;
import im.common.Threads;
import im.common.logs.Log;
import im.common.testing.TestBase;
import im.common.time.TimeSpan;

import java.util.HashSet;
import java.util.Set;

import org.junit.Test;

public class JobManager<T extends Job> {
	
	public static <T extends Job> JobManager<T> start (int maxConcurrentJobs) {
		return start(maxConcurrentJobs, new JobCompatibility<T>() {
			@Override
			public boolean isCompatible(T jobNew,  T jobRunning) {
				return true;
			}
		});
	}
	
	public static <T extends Job> JobManager<T> start (int maxConcurrentJobs, JobCompatibility<T> compatibility) {
		return new JobManager<T>(maxConcurrentJobs);
	}
	
	private final Object _lockObject = new Object();

	private final int _maxConcurrentJobs;
	
	private final Set<T> _running = new HashSet<>(); 
	
	private final JobQueue<T> _waiting = JobQueue.create(); 
	
	private JobManager (int maxConcurrentJobs) {
		_maxConcurrentJobs = maxConcurrentJobs;
	}
	
	public Result cancelWaiting(final T job) {
		synchronized (_lockObject) {
			if (_waiting.remove(job))
				return Result.success();
			else
				return Result.failure("The job has already started");
		}
	}
	
	private void checkJobs() {
		Log.info("Checking for new jobs");
		while (true) {
			synchronized (_lockObject) {
				if (_running.size() < _maxConcurrentJobs) {
					final T job = _waiting.pull();
					if (job != null) {
						Log.info("Starting job " + job);
						_running.add(job);
						ThreadPool.run(new Runnable() {
							@Override
							public void run() {
								job.run();
								Log.info("Finished job " + job);
								synchronized (_lockObject) {
									_running.remove(job);
								}
								checkJobs();
							}
						});	
					} else
						return;
				} else
					return;
			}
		}
	}
	
	public void shutdown() {
		ThreadPool.shutdown();
		if (ThreadPool.awaitTermination(TimeSpan.fromMinutes(10)))
			Log.info("All jobs completed");
		else
			Log.info("Jobs still running after 10 minutes");
		Log.info("Shutting down");
	}
	
	public void shutdownWhenAllDone() {
		Log.info("Shutting down after all jobs are completed");
		do {
			synchronized (_lockObject) {
				if (_waiting.isEmpty())
					break;
			}
			Threads.sleep(1000);
		} while (true);
		Log.info("Waiting queue is empty");
		shutdown();		
	}
	
	public void submit(T job) {
		synchronized (_lockObject) {
			_waiting.add(job);
		}
		checkJobs();
	}
	
	public static class Tests extends TestBase {
		private class TestJob implements Job {
			private final String _id;
			
			public TestJob(String id) {
				_id = id;
			}
			
			@Override
			public String id() {
				return _id;
			}

			@Override
			public int priority() {
				return 5;
			}

			@Override
			public void run() {
				Log.info(this + " started on thread " + Thread.currentThread().getId());
				Threads.sleep(2000);
				Log.info(this + " completed on thread " + Thread.currentThread().getId());
			}
			
			@Override
			public String toString() {
				return "TestJob " + _id;
			}
		}
		
		@Test
		public void testStuff() {
			JobManager<TestJob> manager = start(2);
			manager.submit(new TestJob("1"));
			manager.submit(new TestJob("2"));
			manager.submit(new TestJob("3"));
			manager.submit(new TestJob("4"));
			manager.submit(new TestJob("5"));
			manager.shutdownWhenAllDone();
		}
	}
}
