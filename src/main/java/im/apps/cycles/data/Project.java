/*
 * Describes one build project as plain public fields. These are an id, a display name, a logical
 * time and a notify value. The trunk holds the branch, the remote repository's fetch and push
 * URLs, a build script and an optional test script. There are also shadow branches, each with its
 * own display name, and an optional local repository path. ProjectList stores and reloads these
 * objects through a data store, and its tests expect each field to come back unchanged.
 */
package im.apps.cycles.data;

import im.common.NonNullByDefault;
import im.common.Unique;
import im.common.collections.ListEx;
import im.common.io.Filename;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

public class Project {
  @NonNullByDefault
  public static class Branch {
    public String branch;

    public Branch(String branch) {
      this.branch = branch;
    }
  }

  /**
   * A non-trunk branch that carries a display name of its own.
   */
  public static class Shadow extends Branch {
    public String displayName;

    public Shadow(String displayName, String branch) {
      super(branch);

      this.displayName = displayName;
    }
  }

  @NonNullByDefault
  public static class Testing {
    public static Project create() {
      return new Project(
          Unique.id(),
          20,
          "Blah",
          new Trunk(
              new Trunk.RemoteRepository("git://fetch", "git://push"),
              "master",
              "build.sh",
              "test.sh"),
          ListEx.from(new Shadow("Jane's branch", "jane")),
          null,
          "testing@cycles.example");
    }

    public static Project cyclestest() {
      return new Project(
          Unique.id(),
          12,
          "Cycles test",
          new Trunk(
              new Trunk.RemoteRepository(
                  "git://repo.example/dev1/cyclestest.git",
                  "https://repo.example/dev1/cyclestest.git"),
              "master",
              "build.bat",
              null),
          new ArrayList<>(),
      null,
      "testing@cycles.example");
    }
  }

  /**
   * The main branch, adding where to fetch from and push to and which scripts to run; testScript
   * is null when there is none.
   */
  public static class Trunk extends Branch {
    public static class RemoteRepository {
      public String fetchUrl;
      public String pushUrl;

      public RemoteRepository(String fetchUrl, String pushUrl) {
        this.fetchUrl = fetchUrl;
        this.pushUrl = pushUrl;
      }
    }

    public String buildScript;
    public RemoteRepository remoteRepository;
    @Nullable public String testScript;

    public Trunk(RemoteRepository remoteRepository, String branch, String buildScript,
        @Nullable String testScript) {
      super(branch);

      this.remoteRepository = remoteRepository;
      this.buildScript = buildScript;
      this.testScript = testScript;
    }
  }

  public String displayName;
  public String id;
  public @Nullable String localRepositoryLocation;
  public String notify;
  public List<Shadow> shadows;
  /**
   * Logical time; ProjectList passes it to GlobalTime.movePast when loading projects.
   */
  public int time;
  public Trunk trunk;

  public Project(String id, int time, String displayName, Trunk trunk, List<Shadow> shadows, @Nullable String localRepository,
      String notify) {
    this.id = id;
    this.time = time;
    this.displayName = displayName;
    this.trunk = trunk;
    this.shadows = shadows;
    this.localRepositoryLocation = localRepository;
    this.notify = notify;
  }

  /**
   * With no stored location, the path is the project's id under defaultRoot, so id "1001" under
   * "/data" gives "/data/1001". Otherwise the stored path is used as given and defaultRoot is
   * ignored.
   */
  public Filename localRepository(Filename defaultRoot) {
    return localRepositoryLocation == null ? defaultRoot.slash(id) : Filename.from(localRepositoryLocation);
  }

  @Override
  public String toString() {
    return displayName + " (" + id + ")";
  }
}
