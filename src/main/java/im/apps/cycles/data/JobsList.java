/*
 * Keeps the build job log as a list of entries, each written to a data store under its job id, and
 * moves jobs through waiting, started and finished states. start, finish and startStep never edit
 * an entry in place. Each one removes the entry passed in from the in-memory list and adds a
 * replacement with the same id, a fresh logical time from the shared GlobalTime and the changed
 * fields, so the store write overwrites the old record. Readers such as jobsSince, latest and
 * snapshot work on that list under one lock. jobsSince compares logical times, so callers can ask
 * for entries written after a time they read earlier.
 */
package im.apps.cycles.data;

import im.apps.cycles.business.CyclesController;
import im.apps.cycles.business.GlobalTime;
import im.apps.cycles.business.JobStarter;
import im.common.Ensure;
import im.common.NonNullByDefault;
import im.common.ProgramError;
import im.common.collections.ListEx;
import im.common.datastore.DataStore;
import im.common.datastore.DataStoreInDirectory;
import im.common.datastore.DataStoreInMemoryJson;
import im.common.functions.Actions;
import im.common.git.Git;
import im.common.io.Filename;
import im.common.json.Json;
import im.common.testing.TemporaryDirectory;
import im.common.testing.TestBase;
import im.common.threading.TimeOut;
import im.common.time.Clock;
import im.common.time.DateTime;
import im.common.time.TimeSpan;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

import org.junit.Test;

public class JobsList {
  /**
   * One version of a job record. time is the GlobalTime tick taken when this version was written,
   * so a job that has started or finished is held as a newer Entry with the same id.
   */
  public class Entry {
    public final DateTime added;
    @Nullable public final DateTime finished;
    public final int id;
    public final String name;
    @Nullable public final DateTime started;
    public final String step;
    public boolean successful;
    public final int time;

    public Entry(int time, int id, String name, DateTime added, @Nullable DateTime started, @Nullable DateTime finished, String step, boolean successful) {
      this.time = time;
      this.id = id;
      this.name = name;
      this.added = added;
      this.started = started;
      this.finished = finished;
      this.step = step;
      this.successful = successful;
    }

    public String toJson() {
      // testToJson expects the null started field of a waiting job to be left out of the output.
      return Json.encode(this);
    }

    @Override
    public String toString() {
      return name;
    }
  }

  @NonNullByDefault
  public static class Testing {
    /**
     * The job was added 300 seconds ago, started 200 seconds ago and finished 100 seconds ago; it
     * takes the next id and counts as successful.
     */
    public static Entry addJobTo(JobsList list) {
      return list.add(
          "testJob",
          Clock.secondsAgo(300),
          Clock.secondsAgo(200),
          Clock.secondsAgo(100), "finished");
    }

    public static Entry addWaitingTo(JobsList list) {
      return list.add(
          "testJob",
          Clock.secondsAgo(300),
          null, null, "waiting");
    }

    public static JobsList create() {
      return create(GlobalTime.create());
    }

    public static JobsList create(CyclesController controller) {
      return create(controller.time());
    }

    /**
     * Seeds an in-memory list with one finished, one running and one waiting job, which get ids 1,
     * 2 and 3 in that order.
     */
    public static JobsList create(GlobalTime time) {
      JobsList list = new JobsList(DataStoreInMemoryJson.create(), time);

      list.add("something completed",
          Clock.secondsAgo(1000),
          Clock.secondsAgo(400),
          Clock.secondsAgo(200), "finished");

      list.add("something in progress",
          Clock.secondsAgo(600),
          Clock.secondsAgo(500),
          null, "running");

      list.add("something waiting",
          Clock.secondsAgo(200),
          null,
          null, "waiting");

      return list;
    }
  }

  public static class Tests extends TestBase {
    @Test
    public void testJobsSinceTime() {
      JobsList list = Testing.create();
      // The time is read before the add, so only the entry written by addJobTo is expected to be
      // later than it.
      int time = list.currentTime();
      Testing.addJobTo(list);

      List<Entry> jobs = list.jobsSince(time);
      assertEquals(1, jobs.size());
    }

    @Test
    public void testJsonList() {
      JobsList list = Testing.create();
      String changes = Json.encode(list.jobsSince(0));

      System.out.println(changes);

      assertStartsWith("[", changes);
    }

    @Test
    public void testPersistence() {
      try (TemporaryDirectory temp = TemporaryDirectory.create()) {
        JobsList jobs = JobsList.open(GlobalTime.create(), temp.path());
        Testing.addJobTo(jobs);

        JobsList later = JobsList.open(GlobalTime.create(), temp.path());
        assertEquals(1, later.count());
      }
    }

    @Test
    public void testRestartClosesUnfinishedJobsAndBuildsAgain() {
      TemporaryDirectory directory = tempDir();
      Git git = Git.Testing.pushed(directory, "build.sh", "#!/bin/sh\necho built again\n");
      String url = directory.slash("remote").asUrlString();
      CyclesController controller = CyclesController.Testing.create();
      ProjectList projects = ProjectList.Testing.createEmpty(controller.time());
      Project project = new Project("restarted", 1, "interrupted project",
          new Project.Trunk(new Project.Trunk.RemoteRepository(url, url), "master", "build.sh", null),
          ListEx.<Project.Shadow>empty(), git.root().toString(), "testing@cycles.example");
      projects.add(project);
      projects.setBranchStatus(project, "master", "recorded-ref", ProjectBranchStatus.Status.Unknown);
      JobsList list = Testing.create(controller); // its running and waiting jobs have no project
      list.add(project.displayName);

      list.restartAnythingThatWasInProgress(JobStarter.createWith(controller.configuration, controller, projects, list));

      TimeOut timeout = TimeOut.lasting(TimeSpan.fromSeconds(60), "building the project again");
      while (Ensure.notNull(projects.getBranchStatus(project, "master")).success == ProjectBranchStatus.Status.Unknown) {
        timeout.checkSlow();
      }
      ProjectBranchStatus status = Ensure.notNull(projects.getBranchStatus(project, "master"));
      assertEquals(ProjectBranchStatus.Status.Succeeded, status.success);
      assertEquals("recorded-ref", status.commitRef);
      // The test expects five entries: the three seeded jobs, job 4 for the project, and job 5
      // from building it again. Restart closes jobs 2, 3 and 4 as failed, so only 1 and 5 should
      // end successful.
      assertEquals(5, list.count());
      for (Entry job : list.snapshot()) {
        assertNotNull("finished " + job.id, job.finished);
        assertEquals("success of " + job.id, job.id == 1 || job.id == 5, job.successful);
      }
    }

    @Test
    public void testTestJobsList() {
      JobsList list = Testing.create();

      boolean completed = false;
      boolean waiting = false;
      boolean inprogress = false;

      for (Entry job : list.snapshot()) {
        if (job.started == null) {
          waiting = true;
        } else if (job.finished == null) {
          inprogress = true;
        } else {
          completed = true;
        }
      }

      assertTrue("check found waiting", waiting);
      assertTrue("check found completed", completed);
      assertTrue("check found in progress", inprogress);
    }

    @Test
    public void testToJson() {
      JobsList list = Testing.create();

      Entry started = Testing.addJobTo(list);
      assertContains("started", started.toJson());

      Entry waiting = Testing.addWaitingTo(list);
      assertDoesNotContain("started", waiting.toJson());

      System.out.println(started.toJson());
    }

    @Test
    public void testUpdatingAJob() {
      JobsList list = Testing.create();
      Entry original = Testing.addWaitingTo(list);
      int count = list.snapshot().size();

      // start returns a replacement entry, so the list keeps its size but holds the new object
      // instead of the original.
      Entry started = list.start(original);

      List<Entry> newList = list.snapshot();
      assertEquals(count, newList.size());

      assertContains(started, newList);
      assertDoesNotContain(original, newList);
    }
  }

  /**
   * Reopening the same directory reloads every stored entry, as testPersistence checks.
   */
  public static JobsList open(GlobalTime time, Filename jobsDir) {
    return new JobsList(DataStoreInDirectory.in(jobsDir, "jobs"), time);
  }

  /**
   * Guards _underlying and _nextJobNumber. The private add overloads take it again inside callers
   * that already hold it, which Java's reentrant monitors allow.
   */
  private final Object _lockObject = new Object();
  /**
   * Next id to hand out. After loading it is one past the highest stored id, so stored ids 1, 2
   * and 7 give 8.
   */
  private int _nextJobNumber;
  private final DataStore _store;
  private final GlobalTime _time;
  /**
   * In-memory list of current entries in insertion order. start, finish and startStep remove the
   * entry passed in before adding its replacement.
   */
  private List<Entry> _underlying;

  private JobsList(DataStore store, final GlobalTime time) {
    synchronized (_lockObject) {
      _store = store;
      _time = time;
      _underlying = new ArrayList<>();
      _nextJobNumber = 1;

      // Each stored entry's logical time is passed to time.movePast, and the id counter is raised
      // to one past the largest id seen.
      _store.valuesAs(Entry.class).each(new Actions.Action1<Entry>() {
        @Override
        public void run(Entry job) {
          time.movePast(job.time);
          _nextJobNumber = Math.max(job.id + 1, _nextJobNumber);
          _underlying.add(job);
        }
      });
    }
  }

  /**
   * Queues a new job that was added now, with no start or finish time and step "waiting".
   * successful is set to true until finish records the outcome.
   */
  public Entry add(String name) {
    return add(name, Clock.now(), null, null, "waiting");
  }

  private Entry add(String name, DateTime added, @Nullable DateTime started, @Nullable DateTime finished, String step) {
    synchronized (_lockObject) {
      // The post-increment hands out the current number and advances the counter under the lock,
      // so two adds on this list cannot get the same id.
      return add(name, _nextJobNumber++, added, started, finished, step, true);
    }
  }

  /**
   * Builds the entry with a fresh tick from the shared time, appends it, and writes it to the
   * store under its id, replacing any record already stored with that id.
   */
  private Entry add(String name, int jobNumber, DateTime added, @Nullable DateTime started, @Nullable DateTime finished, String step,
      boolean success) {
    synchronized (_lockObject) {
      Entry job = new Entry(
          _time.tick(),
          jobNumber,
          name,
          added,
          started,
          finished,
          step,
          success);

      _underlying.add(job);
      _store.set(job.id, job);
      return job;
    }
  }

  public int count() {
    synchronized (_lockObject) {
      return _underlying.size();
    }
  }

  public int currentTime() {
    // Reads the time without ticking it; passing the result to jobsSince later yields only entries
    // written after this call.
    return _time.peek();
  }

  /**
   * Rejects jobs that are already finished or were never started, then replaces the entry with one
   * stamped finished now, with step "finished" and the given success.
   */
  public Entry finish(Entry original, boolean success) {
    if (original.finished != null) {
      throw ProgramError.withMessage("Entry %s was already finished", original);
    }
    if (original.started == null) {
      throw ProgramError.withMessage("Entry %s has not been started", original);
    }

    synchronized (_lockObject) {
      _underlying.remove(original);

      return add(original.name,
          original.id,
          original.added,
          original.started,
          Clock.now(), "finished", success);
    }
  }

  /**
   * Entries whose time equals the argument are excluded, since the comparison is strict.
   */
  public List<Entry> jobsSince(int time) {
    List<Entry> result = new ArrayList<>();

    synchronized (_lockObject) {
      for (Entry entry : _underlying) {
        if (entry.time > time) {
          result.add(entry);
        }
      }
    }

    return result;
  }

  /**
   * Picks the entry with the highest logical time by a linear scan. An entry is chosen only if its
   * time is above 0, and an empty list, or one where no time is above 0, throws.
   */
  public Entry latest() {
    synchronized (_lockObject) {
      int bestTime = 0;
      Entry bestValue = null;

      for (Entry job : _underlying) {
        if (job.time > bestTime) {
          bestTime = job.time;
          bestValue = job;
        }
      }

      if (bestValue == null) throw ProgramError.withMessage("no jobs were found");
      return bestValue;
    }
  }

  /** Closes as failed each job that a stop left waiting or running, and builds its project again. */
  public void restartAnythingThatWasInProgress(JobStarter starter) {
    // Iterates over a snapshot copy because start and finish change _underlying while the loop
    // runs.
    for (Entry job : snapshot()) {
      if (job.finished != null) continue;
      // finish refuses an entry that was never started, so a waiting job is started first and its
      // replacement is then closed as failed.
      finish(job.started == null ? start(job) : job, false);
      starter.buildTrunkAgain(job.name);
    }
  }

  /**
   * Returns a copy made under the lock, so callers can iterate it while other threads add or
   * replace jobs.
   */
  public List<JobsList.Entry> snapshot() {
    synchronized (_lockObject) {
      return new ArrayList<>(_underlying);
    }
  }

  /**
   * Only an entry with no start time is accepted. The replacement keeps the id, added time,
   * finished time and success, and sets started to now and the step to "started".
   */
  public Entry start(JobsList.Entry original) {
    if (original.started != null) {
      throw ProgramError.withMessage("Entry %s was already started", original);
    }

    synchronized (_lockObject) {
      _underlying.remove(original);

      return add(original.name,
          original.id,
          original.added,
          Clock.now(),
          original.finished,
          "started",
          original.successful);
    }
  }

  /**
   * Replaces the entry with one whose step is stepName and keeps every other field. Unlike start
   * and finish, it checks nothing about the job's state.
   */
  public Entry startStep(Entry original, String stepName) {
    synchronized (_lockObject) {
      _underlying.remove(original);

      return add(original.name,
          original.id,
          original.added,
          original.started,
          original.finished,
          stepName,
          original.successful);
    }
  }

  public GlobalTime time() {
    return _time;
  }
}
