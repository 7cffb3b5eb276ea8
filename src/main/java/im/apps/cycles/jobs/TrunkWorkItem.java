/*
 * Runs a project's trunk pipeline as a numbered state machine: clean (reset and pull the branch),
 * build, tests, promote and deploy. WorkItem drives it by calling runStep with the current state
 * and scheduling the returned next state as a new job, stopping at 0 or at the first failed step.
 * Each step opens a named section in the WorkItemLog with beginStep, and the scripts it runs
 * stream their output into the same log through ShellUpdateLogger. Script paths come from the
 * project's trunk settings and are resolved against the git working copy's root.
 */
package im.apps.cycles.jobs;

import im.apps.cycles.data.Project;
import im.common.Ensure;
import im.common.Result;
import im.common.StringEx;
import im.common.Threads;
import im.common.ValueResult;
import im.common.git.Git;
import im.common.io.Filename;
import im.common.jobs.Job;
import im.common.jobs.JobManager;
import im.common.logs.Log;
import im.common.process.Shell;
import im.common.process.ShellOutput;
import im.common.testing.TemporaryDirectory;
import im.common.testing.TestBase;
import im.common.threading.FutureValue;
import im.common.time.TimeSpan;

import org.junit.Ignore;
import org.junit.Test;

public class TrunkWorkItem extends WorkItem
{
  /**
   * Working copy that the clean step resets and pulls; its root is the base for the build and test
   * script paths.
   */
  private final Git _git;
  /**
   * Supplies the trunk branch, the build and test script paths and the display name.
   */
  private final Project _project;

  public static class Testing
  {
    /** A JobUpdater that hands whether the job succeeded to the future value. */
    public static JobUpdater finishingInto(final FutureValue<Boolean> success)
    {
      // Only finish carries information here; start and startStep are ignored, so the future
      // receives just the overall outcome when the work item ends.
      return new JobUpdater()
      {
        @Override
        public void finish(boolean succeeded)
        {
          success.set(succeeded);
        }

        @Override
        public void start()
        {
        }

        @Override
        public void startStep(String step)
        {
        }
      };
    }
  }

  public static class Tests extends TestBase
  {
    @Test
    public void testTestScriptRuns()
    {
      TemporaryDirectory directory = tempDir();
      // The test script prints 5000 numbered lines before its marker line, so the log check below
      // also covers long output streamed through the shell listener.
      Git git = Git.Testing.pushed(directory, "build.sh", "#!/bin/sh\necho building\n", "test.sh", "#!/bin/sh\nseq 1 5000\necho the tests ran\n");
      Filename logFile = directory.slash("log.html");
      FutureValue<Boolean> success = FutureValue.create();
      JobManager<Job> jobManager = JobManager.start(1);
      // Steps run as chained jobs on the manager; this call only submits the first one and
      // returns.
      new TrunkWorkItem(WorkItemLog.create(logFile), git, Project.Testing.create(), Testing.finishingInto(success)).startOn(jobManager);
      // Waits up to 60 seconds for the outcome handed over by finish; TRUE means every step
      // through deploy succeeded.
      assertEquals(Boolean.TRUE, success.get(TimeSpan.fromSeconds(60)));
      jobManager.shutdown();
      // The same run wrote this log file, so the test script's final echo must appear in it.
      assertContains("the tests ran", logFile.read());
    }

    @Ignore("needs a checkout at D:\\dev\\cyclestest")
    @Test
    public void testStuff()
    {
      JobUpdater updater = new JobUpdater()
      {
        @Override
        public void finish(boolean success)
        {
        }

        @Override
        public void start()
        {
        }

        @Override
        public void startStep(String step)
        {
        }
      };
      JobManager<Job> jobManager = JobManager.start(5);
      Git git = Git.open(Filename.fromExistingDirectory("D:\\dev\\cyclestest"));
      TrunkWorkItem workItem = new TrunkWorkItem(WorkItemLog.Testing.create(), git, Project.Testing.cyclestest(), updater);
      workItem.startOn(jobManager);
      while (workItem.active()) Threads.sleep(200);
      jobManager.shutdownWhenAllDone();
    }
  }

  public TrunkWorkItem(WorkItemLog log, Git git, Project project, JobUpdater jobUpdater)
  {
    super(log, jobUpdater);
    _git = git;
    _project = project;
  }

  /**
   * Runs the configured build script from the working copy root and waits for it, relaying its
   * stdout, stderr and exit code into the log; an exception in the shell layer or a non-zero exit
   * code fails the step.
   */
  protected Result doBuild()
  {
    _log.beginStep("Build");
    Filename script = _git.root().slash(_project.trunk.buildScript);
    _log.process("Running build script " + script);
    ShellOutput output = Shell.execute(script.path());
    int exitCode = output.waitForCompletion(new ShellUpdateLogger());
    if (output.wasException())
      return Result.failure("Script " + script.path() + " failed with exception " + output.toString());
    return exitCode == 0 ? Result.success() : Result.failure("Script failed ");
  }

  /**
   * Resets the working copy and pulls the trunk branch so the build starts from the remote state;
   * a failed pull fails the step with git's error message.
   */
  protected Result doClean()
  {
    _log.beginStep("Clean build");
    ValueResult<Git.BranchRef> pullResult = _git.resetAndPull(_project.trunk.branch);
    if (pullResult.failed()) return Result.failure("git pull failed: " + pullResult.errorMessage());
    // Also records the pull result in the process-wide log, not only in the work item's log.
    Log.info("git pull " + pullResult);
    return Result.success();
  }

  protected Result doDeploy()
  {
    _log.beginStep("Deploy");
    Threads.sleep(2000);
    return Result.success();
  }

  private Result doPromote()
  {
    _log.beginStep("Promote");
    Threads.sleep(2000);
    return Result.success();
  }

  /**
   * Runs the optional test script; unlike the build step it treats a missing setting as success
   * and checks that the script file exists before starting it.
   */
  private Result doTests()
  {
    _log.beginStep("Tests");
    String testScript = _project.trunk.testScript;
    // A null or empty setting means the project has no tests, so the step passes.
    if (StringEx.isNullOrEmpty(testScript))
    {
      _log.process("No test script configured");
      return Result.success();
    }
    Filename script = _git.root().slash(Ensure.notNull(testScript));
    _log.process("Running test script " + script);
    // The failure message shows the path as configured, not the resolved one.
    if (!script.exists()) return Result.failure("Test script not found: " + testScript);

    ShellOutput output = Shell.execute(script.path());
    // Output streams into the log while waiting; only the exit code decides the result, 0 passing.
    int exitCode = output.waitForCompletion(new ShellUpdateLogger());
    return exitCode == 0 ? Result.success() : Result.failure("Script failed");
  }

  @Override
  public String name()
  {
    // Serves as the work item's name, for example in StepJob.toString.
    return _project.displayName;
  }

  /**
   * Maps a state to its step and to the state to run after it: clean 1 goes to 2, build 2 to 3,
   * tests 3 to 4, promote 4 to 5, deploy 5 to 0, which WorkItem reads as done. For example state 3
   * runs doTests and, if it passes, returns 4. An unmatched state keeps the initial failure and
   * next state 0, so the work item stops with that failure.
   */
  @Override
  protected ValueResult<Integer> runStep(int state)
  {
    Result result = Result.failure("Unknown state");
    int nextState = 0;
    switch (state)
    {
      case 1:          // clean
        nextState = 2;
        result = doClean();
        break;
      case 2:          // Build
        nextState = 3;
        result = doBuild();
        break;
      case 3:          // tests
        nextState = 4;
        result = doTests();
        break;
      case 4:          // promote
        nextState = 5;
        result = doPromote();
        break;
      case 5:          // deploy
        nextState = 0;
        result = doDeploy();
        break;
    }
    // The next state is attached even to a failed result; WorkItem checks for failure first and
    // then ignores it.
    return result.withValue(nextState);
  }
}
