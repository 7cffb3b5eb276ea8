/*
 * Base for a multi-step job whose steps run one at a time on a JobManager. startOn submits a
 * StepJob for step 1; each StepJob calls the subclass's runStep, closes the log step with the
 * result, and either submits a new StepJob for the returned next step or, on failure or a next
 * step of 0, clears the active flag and reports the outcome through the JobUpdater. The
 * WorkItemLog and JobUpdater are shared by every StepJob of the item.
 */
package im.apps.cycles.jobs;

import im.common.Ensure;
import im.common.Result;
import im.common.ValueResult;
import im.common.jobs.Job;
import im.common.jobs.JobManager;
import im.common.process.ShellOutputListener;

import java.util.concurrent.atomic.AtomicInteger;

public abstract class WorkItem
{
  /**
   * Progress callbacks: start before step 1, startStep before each later step, and finish when the
   * item stops.
   */
  public interface JobUpdater
  {
    void start();

    void startStep(String stepName);

    void finish(boolean success);
  }

  /**
   * Forwards a running process's output and exit code into this item's log, so script output lands
   * next to the step headings.
   */
  protected class ShellUpdateLogger implements ShellOutputListener
  {
    @Override
    public void onStderr(String data)
    {
      _log.stderr(data);
    }

    @Override
    public void onStdout(String data)
    {
      _log.stdout(data);
    }

    @Override
    public void onTerminate(int exitCode)
    {
      _log.process("Process terminated - exit code " + exitCode);
    }
  }

  /**
   * One step of the item; each step is a separately scheduled job that submits its successor.
   */
  protected class StepJob implements Job
  {
    /**
     * Ids come from a counter shared by all work items, so they differ across items within the
     * process, for example #1, #2 and so on.
     */
    private final String _id = "#" + WorkItem._jobNumberCounter.incrementAndGet();
    private final JobManager<Job> _jobManager;
    private final int _step;

    public StepJob(JobManager<Job> jobManager, int step)
    {
      _jobManager = jobManager;
      _step = step;
    }

    @Override
    public String id()
    {
      return _id;
    }

    @Override
    public int priority()
    {
      return 50;
    }

    @Override
    public void run()
    {
      ValueResult<Integer> result;
      try
      {
        // Step 1 signals the start of the whole item; later steps are reported by number, as in
        // "Step 3".
        if (_step == 1)
          _jobUpdater.start();
        else
          _jobUpdater.startStep("Step " + _step);
        result = runStep(_step);
      }
      catch (Exception ex)
      {
        // Any exception from the updater or the step becomes an ordinary failure, so the item
        // still ends and finish(false) is called.
        result = Result.failure("Exception " + ex);
      }
      // Pops the step opened by beginStep during runStep; if none was opened, the log records it
      // as unknown.
      _log.endStep(result.toResult());
      if (result.failed())
      {
        _active = false;
        _jobUpdater.finish(false);
        return;
      }
      // A next step of 0 means the item is complete; any other value runs as a fresh job.
      int nextStep = Ensure.notNull(result.value());
      if (nextStep == 0)
      {
        _active = false;
        _log.process("Completed");
        _jobUpdater.finish(true);
      }
      else _jobManager.submit(new StepJob(_jobManager, nextStep));
    }

    @Override
    public String toString()
    {
      return "StepJob " + name() + " [" + _id + "]";
    }
  }

  private static AtomicInteger _jobNumberCounter = new AtomicInteger();

  public abstract String name();

  protected abstract ValueResult<Integer> runStep(int step);

  /**
   * Volatile because a job thread clears it while callers of active() read it from other threads.
   */
  private volatile boolean _active = true;
  protected final WorkItemLog _log;
  protected final JobUpdater _jobUpdater;

  protected WorkItem(WorkItemLog log, JobUpdater jobUpdater)
  {
    _log = log;
    _jobUpdater = jobUpdater;
  }

  public boolean active()
  {
    return _active;
  }

  public void startOn(JobManager<Job> jobManager)
  {
    jobManager.submit(new StepJob(jobManager, 1));
  }
}
