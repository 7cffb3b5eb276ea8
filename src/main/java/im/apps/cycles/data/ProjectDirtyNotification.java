package im.apps.cycles.data;

/** Says that a branch of a project has moved to a commit that has not been built. */
public class ProjectDirtyNotification {
  public static ProjectDirtyNotification shadow(Project project, String branch, String gitRef) {
    return new ProjectDirtyNotification(project, branch, gitRef, false);
  }

  public static ProjectDirtyNotification trunk(Project project, String gitRef) {
    return new ProjectDirtyNotification(project, project.trunk.branch, gitRef, true);
  }

  public final String branch;
  public final String gitRef;
  public final boolean isTrunk;
  public final Project project;

  private ProjectDirtyNotification(Project project, String branch, String gitRef, boolean isTrunk) {
    this.project = project;
    this.branch = branch;
    this.gitRef = gitRef;
    this.isTrunk = isTrunk;
  }
}
