/*
 * A priority queue of jobs, kept as a linked list that is re-sorted on every add, so the head is
 * always a highest-priority job and equal priorities keep the order they were added in. add, peek,
 * both pulls and remove lock on the list itself. The predicate form of pull lets JobManager skip
 * over jobs that cannot start yet.
 */
package im.common.jobs;

import im.common.Ensure;
import im.common.Predicate;
import im.common.testing.TestBase;

import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;

import javax.annotation.Nullable;

import org.junit.Assert;
import org.junit.Test;

public class JobQueue <T extends Job> {
	public static <S extends Job> JobQueue<S> create() {
		return new JobQueue<S>();
	}
	
	private final LinkedList<T> _queue = new LinkedList<>();
	
	private JobQueue () {
	}
	
	public void add(T job) {
		synchronized (_queue) {
			_queue.add(job);
			// Collections.sort is stable, so adding apple(5), banana(10) and cherry(5) orders them
			// banana, apple, cherry.
			Collections.sort(_queue, new Comparator<Job>() {
				@Override
				public int compare(Job first, Job second) {
					// Higher priority first: the result is positive when second has the higher
					// priority, which puts second ahead.
					return second.priority() - first.priority();
				}
			});
		}
	}
	
	public boolean isEmpty() {
		return _queue.isEmpty();
	}
	
	@Nullable
	public T peek() {
		synchronized (_queue) {
			return _queue.peekFirst();
		}
	}
	
	@Nullable
	public T pull() {
		synchronized (_queue) {
			return _queue.poll();
		}
	}
	
	@Nullable
	public T pull(Predicate<T> select) {
		synchronized (_queue) {
			for (T job : _queue)
				if (select.apply(job)) {
					_queue.remove(job);
					return job;
				}

		}
		return null;
	}
	
	public boolean remove(T job) {
		Ensure.notNull("job", job);
		synchronized (_queue) {
			// Removes by equals, and only the first match if the same job was added twice.
			return _queue.remove(job);
		}
	}
	
	public int size () {
		return _queue.size();
	}
	
	public static class Tests extends TestBase {
		private class TestJob implements Job {
			private final String _id;
			private final int _priority;
			
			public TestJob(String id, int priority) {
				_id = id;
				_priority = priority;
			}
			
			@Override
			public String id() {
				return _id;
			}
			
			@Override
			public int priority() {
				return _priority;
			}
			
			@Override
			public void run() {
			}
			
			@Override
			public String toString() {
				return "TestJob " + _id;
			}
		}
		
		@Test
		public void testOrder() {
			// The nested test class may call the private constructor directly.
			JobQueue<TestJob> queue = new JobQueue<>();
			Assert.assertNull(queue.peek());
			queue.add(new TestJob("apple", 5));
			queue.add(new TestJob("banana", 10));
			queue.add(new TestJob("cherry", 5));
			TestJob jobPeek = Ensure.notNull(queue.peek());
			Assert.assertEquals("banana", jobPeek.id());
			TestJob job1 = Ensure.notNull(queue.pull());
			Assert.assertEquals("banana", job1.id());
			TestJob job2 = Ensure.notNull(queue.pull());
			Assert.assertEquals("apple", job2.id());
			TestJob job3 = Ensure.notNull(queue.pull());
			Assert.assertEquals("cherry", job3.id());
			Assert.assertNull(queue.peek());
			Assert.assertNull(queue.pull());
		}
		
		@Test
		public void testPullWithCondition() {
			JobQueue<TestJob> queue = new JobQueue<>();
			queue.add(new TestJob("apple", 5));
			queue.add(new TestJob("banana", 10));
			queue.add(new TestJob("cherry", 5));
			// Takes apple although banana has the higher priority, because only apple matches the
			// predicate.
			TestJob jobA = Ensure.notNull(queue.pull(new Predicate<TestJob>() {
				@Override
				public boolean apply(@Nullable TestJob input) {
					return Ensure.notNull(input).id().startsWith("a");
				}
			}));
			Assert.assertEquals("apple", jobA.id());
			Assert.assertEquals(2, queue.size());
			TestJob jobC = Ensure.notNull(queue.pull(new Predicate<TestJob>() {
				@Override
				public boolean apply(@Nullable TestJob input) {
					return Ensure.notNull(input).id().startsWith("c");
				}
			}));
			Assert.assertEquals("cherry", jobC.id());
			Assert.assertEquals(1, queue.size());
		}	
	}
}
