/*
 * Holds build projects and the build status of each project branch in two separate data stores,
 * and publishes changes through three subjects. Projects are keyed by id, and a branch status is
 * keyed by the project id and branch name joined with a dot. Loading passes each stored project's
 * time to the shared GlobalTime and publishes the project, and add publishes new projects too.
 * setBranchStatus writes a record to the store and then publishes it, and statusFor filters those
 * records per project and branch. markDirtyTrunk and markDirtyShadow only publish notifications,
 * which dirtyProjects delivers on the thread pool.
 */
package im.apps.cycles.data;

import im.apps.cycles.business.GlobalTime;
import im.common.Predicate;
import im.common.collections.LinqList;
import im.common.collections.ListEx;
import im.common.datastore.DataStore;
import im.common.datastore.DataStoreInDirectory;
import im.common.datastore.DataStoreInMemory;
import im.common.datastore.DataStoreInMemoryJson;
import im.common.functions.Actions;
import im.common.io.Filename;
import im.common.rx.Observable;
import im.common.rx.ReplaySubject;
import im.common.rx.Scheduler;
import im.common.rx.Subject;
import im.common.testing.TemporaryDirectory;
import im.common.testing.TestBase;
import im.common.time.Clock;

import java.util.List;

import javax.annotation.Nullable;

import org.junit.Ignore;
import org.junit.Test;

public class ProjectList {
  public static class Testing {
    public static ProjectList create() {
      return create(GlobalTime.create());
    }

    /**
     * Writes one project file, with id 1001 and one shadow branch, into a fresh temporary
     * directory and opens it as the project store; branch statuses live only in memory.
     * testTestObject expects every field of that file to be read back.
     */
    public static ProjectList create(GlobalTime time) {
      TemporaryDirectory tempDir = TemporaryDirectory.create();

      tempDir.write("1001.project", "{\n" +
          "    \"id\": \"1001\",\n" +
          "    \"time\": \"21\",\n" +
          "    \"displayName\": \"Cycles Test\",\n" +
          "\n" +
          "    \"trunk\": {\n" +
          "        \"remoteRepository\": {\r\n" +
          "            fetchUrl: \"git://repo.example/dev1/cyclestest.git\",\n" +
          "            pushUrl: \"https://repo.example/dev1/cyclestest.git\"\n" +
          "        },\n" +
          "        \"branch\": \"master\",\n" +
          "        \"buildScript\": \"build.bat\",\n" +
          "        \"testScript\": \"test.bat\"\n" +
          "    },\n" +
          "    shadows: [{\n" +
          "        \"displayName\": \"Cycles Test - shadow fred\",\n" +
          "        \"branch\": \"fred\"\n" +
          "    }]\n" +
          "}");

      DataStore store = DataStoreInDirectory.inTemp(tempDir, "project");
      return new ProjectList(store, DataStoreInMemory.create(), time);
    }

    /**
     * Both stores are in memory and start empty, so construction loads nothing.
     */
    public static ProjectList createEmpty(GlobalTime time) {
      return new ProjectList(DataStoreInMemoryJson.create(), DataStoreInMemoryJson.create(), time);
    }
  }

  public static class Tests extends TestBase {
    @Test
    public void testAdd() {
      DataStore dataStore = DataStoreInMemory.create();
      DataStore statusDataStore = DataStoreInMemory.create();

      ProjectList other = ProjectList.open(GlobalTime.create(), dataStore, statusDataStore);
      other.add(Project.Testing.create());

      // This second list is opened over the same stores, so it sees the project only through what
      // the first list wrote to dataStore.
      ProjectList list = ProjectList.open(GlobalTime.create(), dataStore, statusDataStore);

      List<Project> projects = list.getAllProjects().toList();
      assertEquals(1, projects.size());

      Project first = projects.get(0);
      assertTrue(first.id.length() > 0);
      assertEquals("Blah", first.displayName);

      assertEquals("git://fetch", first.trunk.remoteRepository.fetchUrl);
      assertEquals("git://push", first.trunk.remoteRepository.pushUrl);
      assertEquals("master", first.trunk.branch);
      assertEquals("build.sh", first.trunk.buildScript);
      assertEquals("test.sh", first.trunk.testScript);

      assertEquals(1, first.shadows.size());
      Project.Shadow shadow = first.shadows.get(0);
      assertEquals("jane", shadow.branch);
      assertEquals("Jane's branch", shadow.displayName);
    }

    @Test
    @Ignore("for convenience")
    public void testAddLocal() {
      DataStore dataStore = DataStoreInDirectory.in(Filename.from("D:\\Temp\\cycles\\data\\project"), "project");
      DataStore statusDataStore = DataStoreInMemory.create();

      ProjectList list = ProjectList.open(GlobalTime.create(), dataStore, statusDataStore);
      list.add(new Project(
          "cyclestest",
          42,
          "Cycles Test",
          new Project.Trunk(
              new Project.Trunk.RemoteRepository(
                  "https://repo.example/team/cyclestest.git",
                  "git@repo.example:team/cyclestest.git"),
              "master",
              "build.bat",
              "build.sh"),
          ListEx.<Project.Shadow>empty(),
          null,
          "testing@cycles.example"));
    }

    @Test
    public void testTestObject() {
      ProjectList list = Testing.create();

      List<Project> projects = list.getAllProjects().toList();
      assertEquals(1, projects.size());

      Project first = projects.get(0);
      assertEquals("1001", first.id);
      assertEquals("Cycles Test", first.displayName);

      assertEquals("git://repo.example/dev1/cyclestest.git", first.trunk.remoteRepository.fetchUrl);
      assertEquals("https://repo.example/dev1/cyclestest.git", first.trunk.remoteRepository.pushUrl);
      assertEquals("master", first.trunk.branch);
      assertEquals("build.bat", first.trunk.buildScript);
      assertEquals("test.bat", first.trunk.testScript);

      assertEquals(1, first.shadows.size());
      Project.Shadow shadow = first.shadows.get(0);

      assertEquals("Cycles Test - shadow fred", shadow.displayName);
      assertEquals("fred", shadow.branch);
    }
  }

  /**
   * Uses stores the caller supplies, which may be shared with other lists, as testAdd does.
   */
  public static ProjectList open(GlobalTime time, DataStore dataStore, DataStore statusDataStore) {
    return new ProjectList(dataStore, statusDataStore, time);
  }

  /**
   * Passes "project" for the project directory and "status" for the status directory.
   */
  public static ProjectList open(GlobalTime time, Filename projectDir, Filename projectStatusDir) {
    return open(time,
        DataStoreInDirectory.in(projectDir, "project"),
        DataStoreInDirectory.in(projectStatusDir, "status"));
  }

  private final DataStore _projectDataStore;
  /**
   * Holds no stored state; only markDirtyTrunk and markDirtyShadow feed it.
   */
  private final Subject<ProjectDirtyNotification> _dirtyProjects = Subject.create();
  /**
   * Receives each loaded project and each project passed to add; updatedProjects exposes it
   * directly.
   */
  private final ReplaySubject<Project> _projectSubject = ReplaySubject.create();

  private final DataStore _statusDataStore;
  /**
   * Receives each record written by setBranchStatus, which statusFor filters.
   */
  private final ReplaySubject<ProjectBranchStatus> _statusSubject = ReplaySubject.create();
  private final GlobalTime _time;

  private ProjectList(DataStore dataStore, DataStore statusDataStore, final GlobalTime time) {
    _projectDataStore = dataStore;
    _statusDataStore = statusDataStore;
    _time = time;

    Actions.Action1<Project> adjustTime = new Actions.Action1<Project>() {
      @Override
      public void run(Project project) {
        time.movePast(project.time);
      }
    };

    // adjustTime is handed to touch, and the each action calls movePast again before publishing.
    // Each stored project's time therefore reaches the shared time, and each stored project is
    // published to _projectSubject.
    _projectDataStore.valuesAs(Project.class)
        .touch(adjustTime)
        .each(new Actions.Action1<Project>() {
          @Override
          public void run(Project project) {
            time.movePast(project.time);
            _projectSubject.onNext(project);
          }
        });
  }

  public void add(Project project) {
    // Overwrites any stored project with the same id and then publishes it. Unlike loading, this
    // does not move the shared time.
    _projectDataStore.set(project.id, project);
    _projectSubject.onNext(project);
  }

  /**
   * Notifications are observed on the thread pool scheduler, so subscribers run apart from the
   * thread that called markDirtyTrunk or markDirtyShadow.
   */
  public Observable<ProjectDirtyNotification> dirtyProjects() {
    return _dirtyProjects.observeOn(Scheduler.threadPool);
  }

  public LinqList<Project> getAllProjects() {
    // Queries the store rather than the subject, so the result includes projects written through
    // another list sharing that store.
    return _projectDataStore.valuesAs(Project.class);
  }

  public @Nullable ProjectBranchStatus getBranchStatus(Project project, String branch) {
    // The key is the project id, a dot and the branch, so project "1001" and branch "master" give
    // "1001.master". A null result means no status was found under that key.
    return _statusDataStore.find(project.id + "." + branch, ProjectBranchStatus.class);
  }

  public void markDirtyShadow(final Project project, String shadowName, String gitRef) {
    _dirtyProjects.onNext(ProjectDirtyNotification.shadow(project, shadowName, gitRef));
  }

  public void markDirtyTrunk(Project project, String gitRef) {
    _dirtyProjects.onNext(ProjectDirtyNotification.trunk(project, gitRef));
  }

  public void setBranchStatus(Project project, String branch, String commitRef, ProjectBranchStatus.Status status) {
    // Stamps the record with the current clock time and overwrites the one stored under the same
    // key. It then publishes the record so statusFor subscribers see the change.
    ProjectBranchStatus newRecord = new ProjectBranchStatus(project.id, branch, commitRef, status, Clock.now());
    _statusDataStore.set(project.id + "." + branch, newRecord);
    _statusSubject.onNext(newRecord);
  }

  public Observable<ProjectBranchStatus> statusFor(final Project project, final String branch) {
    return _statusSubject.where(new Predicate<ProjectBranchStatus>() {
      @Override
      public boolean apply(ProjectBranchStatus input) {
        // Matches on the project id rather than the Project object, so another Project instance
        // with the same id matches too.
        return input.projectId.equals(project.id) && input.branch.equals(branch);
      }
    });
  }

  public GlobalTime time() {
    return _time;
  }

  public Observable<Project> updatedProjects() {
    // Returns the project subject itself, not a copy.
    return _projectSubject;
  }
}
