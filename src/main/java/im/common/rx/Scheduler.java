/*
 * Provides three shared schedulers that run an action on the calling thread, on a new thread, or
 * through ThreadPool, each with an optional delay. Callers pick one of the static instances and
 * call schedule. isImmediate tells them whether the action has already finished by the time
 * schedule returns.
 */
package im.common.rx;

import im.common.ThreadPool;
import im.common.Threads;
import im.common.functions.Actions;
import im.common.time.TimeSpan;

public abstract class Scheduler {
  public static final Scheduler immediate = new ImmediateScheduler();
  public static final Scheduler newThread = new NewThreadScheduler();
  public static final Scheduler threadPool = new ThreadPoolScheduler();

  public abstract void schedule(Actions.Action action);
  public abstract void schedule(Actions.Action action, TimeSpan delay);

  /**
   * True only for the immediate scheduler, whose schedule calls block until the action has run.
   */
  public final boolean isImmediate;

  protected Scheduler(boolean immediate) {
    isImmediate = immediate;
  }

  private static class ImmediateScheduler extends Scheduler {
    protected ImmediateScheduler() {
      super(true);
    }

    @Override
    public void schedule(Actions.Action action) {
      action.run();
    }

    @Override
    public void schedule(Actions.Action action, TimeSpan delay) {
      // The delay blocks the caller's own thread before the action runs.
      Threads.sleep(delay);
      action.run();
    }
  }

  private static class NewThreadScheduler extends Scheduler {
    protected NewThreadScheduler() {
      super(false);
    }

    @Override
    public void schedule(Actions.Action action) {
      new Thread(action).start();
    }

    @Override
    public void schedule(Actions.Action action, TimeSpan delay) {
      // The sleep happens inside the new thread, so the caller returns at once.
      new Thread() {
        public void run() {
          Threads.sleep(delay);
          action.run();
        }
      }.start();
    }
  }

  private static class ThreadPoolScheduler extends Scheduler {
    protected ThreadPoolScheduler() {
      super(false);
    }

    @Override
    public void schedule(Actions.Action action) {
      ThreadPool.run(new Runnable() { public void run() { action.run(); } });
    }

    @Override
    public void schedule(Actions.Action action, TimeSpan delay) {
      ThreadPool.run(new Runnable() { public void run() { action.run(); } }, delay);
    }
  }
}
