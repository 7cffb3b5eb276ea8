package im.apps.cycles.data;

import im.common.time.DateTime;

/** How the last build of a project's branch went, and at which commit. */
public class ProjectBranchStatus {
  public enum Status {
    Unknown,
    Succeeded,
    Failed,
  }

  public final String branch;
  public final String commitRef;
  public final String projectId;
  public final Status success;
  public final DateTime time;

  public ProjectBranchStatus(String projectId, String branch, String commitRef, Status success, DateTime time) {
    this.projectId = projectId;
    this.branch = branch;
    this.commitRef = commitRef;
    this.success = success;
    this.time = time;
  }
}
