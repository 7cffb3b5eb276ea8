/*
 * Polls every project's remote about once a minute and marks it dirty when a branch needs
 * building. For the trunk and for each shadow branch it compares the remote ref with the ref
 * recorded as last built. A missing status or a different ref marks the project dirty in
 * ProjectList, which JobStarter listens to. Poller reschedules itself on the thread pool after
 * every run, even a failed one; the first run starts one second after watch.
 */
package im.apps.cycles.business;

import im.apps.cycles.data.Project;
import im.apps.cycles.data.ProjectBranchStatus;
import im.apps.cycles.data.ProjectList;
import im.common.Ensure;
import im.common.Errors;
import im.common.Result;
import im.common.ThreadPool;
import im.common.ValueResult;
import im.common.functions.Actions;
import im.common.git.Git;
import im.common.logs.Log;
import im.common.time.TimeSpan;

import java.util.Map;

public class ProjectWatcher{
    public class Poller implements Runnable{
        /**
         * Succeeds with the ref to build, or fails with a logged reason. Example: recorded "a1"
         * and remote "b2" gives success("b2"); recorded "b2" gives a failure; no recorded status
         * gives success with the remote ref.
         */
        private ValueResult<String> checkBranch(Project project, Project.Branch branch, Map<String, String> branchReferences){
            String ref = branchReferences.get(branch.branch);
            if(ref == null)
                return Result.failureWithLog("Project " + project + " branch " + branch.branch + " has no remote gif reference");
            Log.info("Project " + project + " branch " + branch.branch + " is at ref " + ref);
            ProjectBranchStatus status = _projectList.getBranchStatus(project, branch.branch);
            if(status == null){
                Log.info("Project " + project + " has no recorded status, so building it");
                return Result.success(ref);
            }
            Log.info("Project " + project + " branch " + branch.branch + " was last built at ref " + status.commitRef);
            if(status.commitRef.equals(ref))
                return Result.failureWithLog("Project " + project + " trunk is up to date (" + ref + ")");
            Log.info("Project " + project + " trunk is out of date (" + status.commitRef + "; " + ref + ")");
            return Result.success(ref);
        }

        @Override
        public void run(){
            try{
                runUnsafe();
            }
            catch(Throwable throwable){
                // Catching Throwable keeps one failed poll, such as an unreachable remote, from
                // ending the loop; the reschedule below still runs.
                Errors.handleSilently(throwable, "Exception in polling loop");
            }
            scheduleAfter(pollingDelay);
        }

        public void runUnsafe(){
            Log.info("ProjectWatcher - polling project repositories");
            _projectList.getAllProjects().each(
                    new Actions.Action1<Project>(){
                        @Override
                        public void run(Project project){
                            Log.info("Polling for changes to project " + project);
                            // Through Repositories.getOrCreate, a project without a local
                            // directory is cloned during its first poll.
                            Git git = _controller.repositories().getOrCreate(project);
                            // One remote reference map per project is fetched and reused for the
                            // trunk and all its shadows.
                            Map<String, String> branchReferences = git.remoteReferences();
                            ValueResult<String> check = checkBranch(project, project.trunk, branchReferences);
                            if(check.wasSuccessful())
                                _projectList.markDirtyTrunk(project, check.value());
                            for(Project.Shadow shadowN : project.shadows){
                                Project.Shadow shadow = Ensure.notNull(shadowN);
                                ValueResult<String> shadowCheck = checkBranch(project, shadow, branchReferences);
                                if(shadowCheck.wasSuccessful())
                                    _projectList.markDirtyShadow(project, shadow.branch, shadowCheck.value());
                            }
                        }
                    }
            );
        }

        public void scheduleAfter(TimeSpan timeSpan){
            Log.info("ProjectWatcher - scheduling run after delay of " + timeSpan);
            // Each run schedules the next one only when it finishes, so runs never overlap and the
            // gap is measured from the end of a run.
            ThreadPool.run(this, timeSpan);
        }
    }

    private static final TimeSpan pollingDelay = TimeSpan.fromSeconds(60.0);
    private final CyclesController _controller;
    private final ProjectList _projectList;

    public static ProjectWatcher watch(CyclesController controller, ProjectList projectList){
        return new ProjectWatcher(controller, projectList);
    }

    private ProjectWatcher(CyclesController controller, ProjectList projectList){
        _controller = controller;
        _projectList = projectList;
        // The constructor starts the polling loop itself.
        new Poller().scheduleAfter(TimeSpan.fromSeconds(1.0));
    }
}
