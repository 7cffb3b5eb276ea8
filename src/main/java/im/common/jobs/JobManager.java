/*
 * Runs submitted jobs on the shared ThreadPool, never more than maxConcurrentJobs at once, taking
 * from a priority-ordered JobQueue the first waiting job that is compatible with every running
 * job. The running set and the waiting queue are changed only under _lockObject. checkJobs is
 * called after each submit and again as each job finishes, so a freed slot is refilled without a
 * polling thread. shutdown stops the shared ThreadPool, not just this manager's jobs.
 */
package im.common.jobs;

import im.common.Predicate;
import im.common.Result;
import im.common.ThreadPool;
import im.common.Threads;
import im.common.logs.Log;
import im.common.testing.TestBase;
import im.common.threading.FutureValue;
import im.common.time.TimeSpan;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

public class JobManager<T extends Job> {
	
	public static <T extends Job> JobManager<T> start (int maxConcurrentJobs) {
		// With every pair compatible, only the concurrency limit decides when a job starts.
		return start(maxConcurrentJobs, new JobCompatibility<T>() {
			@Override
			public boolean isCompatible(T jobNew,  T jobRunning) {
				return true;
			}
		});
	}
	
	public static <T extends Job> JobManager<T> start (int maxConcurrentJobs, JobCompatibility<T> compatibility) {
		return new JobManager<T>(maxConcurrentJobs, compatibility);
	}
	
	private final Object _lockObject = new Object();

	private final JobCompatibility<T> _compatibility;

	private final int _maxConcurrentJobs;
	
	/**
	 * Membership uses the jobs' equals and hashCode, so two equal jobs share a single entry.
	 */
	private final Set<T> _running = new HashSet<>(); 
	
	private final JobQueue<T> _waiting = JobQueue.create(); 
	
	private JobManager (int maxConcurrentJobs, JobCompatibility<T> compatibility) {
		_maxConcurrentJobs = maxConcurrentJobs;
		_compatibility = compatibility;
	}
	
	/**
	 * Succeeds only while the job is still waiting; a running, finished or never-submitted job
	 * gets the same failure.
	 */
	public Result cancelWaiting(final T job) {
		synchronized (_lockObject) {
			if (_waiting.remove(job))
				return Result.success();
			else
				return Result.failure("The job has already started");
		}
	}
	
	/**
	 * Starts jobs until the slots are full or no waiting job is compatible with all running ones.
	 * Example with two slots and five compatible jobs: the first two submits start jobs 1 and 2,
	 * the third submit finds two running and returns, and job 3 stays queued until a finishing job
	 * calls checkJobs again.
	 */
	private void checkJobs() {
		Log.info("Checking for new jobs");
		while (true) {
			synchronized (_lockObject) {
				if (_running.size() < _maxConcurrentJobs) {
					final T job = _waiting.pull(new Predicate<T>() {
						@Override
						public boolean apply(T jobNew) {
							for (T jobRunning : _running)
								if (!_compatibility.isCompatible(jobNew, jobRunning))
									return false;
							return true;
						}
					});
					if (job != null) {
						Log.info("Starting job " + job);
						// Added under the same lock that pulled it, so the next pass of the loop
						// counts it and checks compatibility against it.
						_running.add(job);
						ThreadPool.run(new Runnable() {
							@Override
							public void run() {
								try {
									job.run();
								} finally {
									Log.info("Finished job " + job);
									synchronized (_lockObject) {
										_running.remove(job);
									}
									// Called after the lock is released; checkJobs takes the lock
									// again and may start the next waiting job.
									checkJobs();
								}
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
		// Waits up to ten minutes for running jobs; because ThreadPool is shared, this stops it
		// for every user of the pool.
		if (ThreadPool.awaitTermination(TimeSpan.fromMinutes(10)))
			Log.info("All jobs completed");
		else
			Log.info("Jobs still running after 10 minutes");
		Log.info("Shutting down");
	}
	
	public void shutdownWhenAllDone() {
		Log.info("Shutting down after all jobs are completed");
		// Polls once a second and breaks only when nothing is waiting; jobs still running are then
		// left to the wait in shutdown.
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
		// Runs outside the lock taken above; checkJobs locks again on each pass of its loop.
		checkJobs();
	}
	
	// testStuff shuts down the shared ThreadPool, so it runs last
	@FixMethodOrder(MethodSorters.NAME_ASCENDING)
	public static class Tests extends TestBase {
		private class TestJob implements Job {
			private final String _id;
			private final Runnable _action;
			
			public TestJob(String id) {
				this(id, new Runnable() {
					@Override
					public void run() {
						Threads.sleep(2000);
					}
				});
			}
			
			public TestJob(String id, Runnable action) {
				_id = id;
				_action = action;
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
				_action.run();
				Log.info(this + " completed on thread " + Thread.currentThread().getId());
			}
			
			@Override
			public String toString() {
				return "TestJob " + _id;
			}
		}
		
		@Test
		public void testFailedJobFreesItsSlot() {
			JobManager<TestJob> manager = start(1);
			final FutureValue<Boolean> ran = FutureValue.create();
			manager.submit(new TestJob("fails", new Runnable() {
				@Override
				public void run() {
					throw new IllegalStateException("the job failed");
				}
			}));
			manager.submit(new TestJob("next", new Runnable() {
				@Override
				public void run() {
					ran.set(true);
				}
			}));
			assertEquals(Boolean.TRUE, ran.get(TimeSpan.fromSeconds(10)));
		}

		@Test
		public void testIncompatibleJobsRunOneAtATime() {
			JobManager<TestJob> manager = start(2, new JobCompatibility<TestJob>() {
				@Override
				public boolean isCompatible(TestJob jobNew, TestJob jobRunning) {
					return false;
				}
			});
			final AtomicInteger running = new AtomicInteger();
			final AtomicInteger most = new AtomicInteger();
			final FutureValue<Boolean> done = FutureValue.create();
			for (final String id : new String[] { "1", "2", "3" })
				manager.submit(new TestJob(id, new Runnable() {
					@Override
					public void run() {
						// Records the highest number of these jobs seen running together, which
						// must stay 1 because no pair is compatible.
						most.accumulateAndGet(running.incrementAndGet(), Math::max);
						Threads.sleep(300);
						running.decrementAndGet();
						if (id.equals("3")) done.set(true);
					}
				}));
			assertEquals(Boolean.TRUE, done.get(TimeSpan.fromSeconds(10)));
			assertEquals(1, most.get());
		}

		@Test
		public void testStuff() {
			// Five two-second jobs on two slots; this returns once the queue has drained and the
			// pool has terminated.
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
