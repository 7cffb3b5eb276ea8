/*
 * Test harness that runs a full Cycles system against throwaway git repositories under a temporary
 * directory. Testing.createIn wires time, configuration, project and jobs lists and a controller
 * into a system on a free port; the constructor then creates a source and a target repository
 * under the root and traps outgoing mail. add writes a build script into the source, submits it to
 * the target and registers a project whose trunk points at the target, and buildAndWait then
 * yields that project's first settled status.
 */
package im.apps.cycles.testing;

import im.apps.cycles.business.CyclesConfiguration;
import im.apps.cycles.business.CyclesController;
import im.apps.cycles.business.CyclesSystem;
import im.apps.cycles.business.GlobalTime;
import im.apps.cycles.data.JobsList;
import im.apps.cycles.data.Project;
import im.apps.cycles.data.ProjectBranchStatus;
import im.apps.cycles.data.ProjectList;
import im.common.Ensure;
import im.common.Habitat;
import im.common.Predicate;
import im.common.collections.ListEx;
import im.common.communication.Mail;
import im.common.git.Git;
import im.common.io.Filename;
import im.common.io.Sockets;
import im.common.testing.TemporaryDirectory;

import java.util.UUID;

import javax.annotation.Nullable;

public class CyclesTestSystem extends CyclesSystem
{
  /**
   * Optional settings for add; each null field falls back to a default there.
   */
  public static class SimpleProject
  {
    @Nullable
    public String buildUnix;

    @Nullable
    public String buildWindows;

    @Nullable
    public String name;

    @Nullable
    public String notify;
  }

  public static class Testing
  {
    public static CyclesTestSystem create()
    {
      return createIn(TemporaryDirectory.create());
    }

    public static CyclesTestSystem createIn(String directory)
    {
      return createIn(TemporaryDirectory.use(directory));
    }

    /**
     * The project list, jobs list and controller share one GlobalTime, and their storage
     * directories all come from a configuration rooted in the given directory.
     */
    public static CyclesTestSystem createIn(TemporaryDirectory directory)
    {
      System.out.println("Setting up in directory " + directory.toString());
      GlobalTime time = GlobalTime.create();
      CyclesConfiguration configuration = CyclesConfiguration.create(directory.path(), "test server");
      ProjectList projects = ProjectList.open(time, configuration.projectsDir, configuration.projectStatusDir);
      JobsList jobs = JobsList.open(time, configuration.jobsDir);
      CyclesController controller = CyclesController.create(time, configuration);
      return new CyclesTestSystem(Sockets.freePort(), "cycles system test", controller, projects, jobs, directory);
    }
  }

  private final Git _gitFrom;

  private final Filename _gitFromDirectory;

  private final Git _gitTo;

  private final Filename _gitToDirectory;

  private final ProjectList _projects;

  private final TemporaryDirectory _root;

  /**
   * Collects mail sent while the system runs so tests can count and inspect notifications.
   */
  public final Mail.MailTrap emails;

  public CyclesTestSystem(int port, String name, CyclesController controller, ProjectList projects, JobsList jobs, TemporaryDirectory root)
  {
    super(port, name, controller, projects, jobs);
    _projects = projects;
    _root = root;
    emails = Mail.trap();
    // src holds the working copy that test projects are committed in; target is the repository the
    // projects build from.
    _gitFromDirectory = _root.path().slash("src");
    _gitFrom = Git.init(_gitFromDirectory);
    _gitToDirectory = _root.path().slash("target");
    _gitTo = Git.init(_gitToDirectory);
  }

  public Project add(SimpleProject project)
  {
    String scriptText;
    String buildScriptName;
    // Only the current platform's script is written, under its own file name, and that same name
    // is stored in the project as its build script.
    if (Habitat.isWindows())
    {
      scriptText = project.buildWindows == null ? "echo hi!\n" : project.buildWindows;
      buildScriptName = "build.bat";
    }
    else
    {
      scriptText = project.buildUnix == null ? "#!/bin/ksh\necho hi\n" : project.buildUnix;
      buildScriptName = "build.ksh";
    }
    _gitFromDirectory.slash(buildScriptName).write(scriptText);
    // The source gets the target as its remote, and the commit goes to the target's URL, which is
    // where the project below fetches from.
    _gitFrom.setRemoteAs(_gitTo);
    _gitFrom.submitEverything("setting up test environment", _gitToDirectory.asUrlString());

    String name = project.name == null ? "test project" : project.name;
    // A random id keeps several projects added to one system distinct even when they share a name.
    String projectId = Ensure.notNull(UUID.randomUUID().toString());
    String notify = project.notify == null ? "testing@cycles.example" : project.notify;
    // The target URL fills both remote repository addresses, with branch master and the chosen
    // build script name.
    Project newProject = new Project(projectId, 34, name, new Project.Trunk(new Project.Trunk.RemoteRepository(_gitToDirectory.asUrlString(), _gitToDirectory.asUrlString()), "master", buildScriptName, null), ListEx.<Project.Shadow>empty(), _gitFromDirectory.toString(), notify);
    _projects.add(newProject);
    return newProject;
  }

  /**
   * Takes the first status for the project's master branch whose outcome is no longer Unknown, so
   * the caller gets a settled result instead of a pending one.
   */
  public ProjectBranchStatus buildAndWait(Project project)
  {
    return _projects.statusFor(project, "master").where(new Predicate<ProjectBranchStatus>()
    {
      @Override
      public boolean apply(ProjectBranchStatus input)
      {
        return input.success != ProjectBranchStatus.Status.Unknown;
      }
    }).first();
  }

  @Override
  public void close()
  {
    // The mail trap is released only after the system itself has closed.
    super.close();
    emails.releaseTrap();
  }
}
