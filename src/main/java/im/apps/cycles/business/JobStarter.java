/*
 * Turns dirty-project notifications from ProjectList into build jobs. For a trunk change it opens
 * the project's existing local clone, marks the branch status Unknown, adds a JobsList entry and
 * an HTML log, then starts a TrunkWorkItem on the job manager. The work item reports back through
 * a JobUpdater that moves the JobsList entry through its states. On finish it also records the
 * branch result and mails the project's notify address a link to the log. buildTrunkAgain replays
 * a trunk build at the recorded ref, and close unsubscribes before shutting the manager down.
 */
package im.apps.cycles.business;

import im.apps.cycles.data.JobsList;
import im.apps.cycles.data.Project;
import im.apps.cycles.data.ProjectBranchStatus;
import im.apps.cycles.data.ProjectDirtyNotification;
import im.apps.cycles.data.ProjectList;
import im.apps.cycles.jobs.TrunkWorkItem;
import im.apps.cycles.jobs.WorkItem;
import im.apps.cycles.jobs.WorkItemLog;
import im.common.Disposable;
import im.common.ProgramError;
import im.common.collections.ListEx;
import im.common.communication.Mail;
import im.common.git.Git;
import im.common.io.Filename;
import im.common.jobs.Job;
import im.common.jobs.JobManager;
import im.common.logs.Log;
import im.common.rx.DeferredDisposer;
import im.common.rx.ObserverBase;
import im.common.testing.TestBase;

import org.junit.Test;

public class JobStarter implements Disposable{

    private final CyclesController _controller;
    private final JobsList _jobList;
    private final Filename _jobLogDir;
    private final JobManager<Job> _jobManager;
    private final Filename _localDir;
    private final ProjectList _projectList;

    public static JobStarter createWith(CyclesConfiguration config, CyclesController controller, ProjectList projectList, JobsList jobs){
        return new JobStarter(config.jobLogsDir, config.localDir, controller, projectList, jobs);
    }

    /**
     * Holds the dirtyProjects subscription so close can dispose of it.
     */
    private final DeferredDisposer _projectSubscription = DeferredDisposer.create();

    private JobStarter(Filename jobLogDir, Filename localDir, CyclesController controller, ProjectList projectList, JobsList jobList){
        _controller = controller;
        _jobLogDir = jobLogDir;
        _localDir = localDir.ensureDirectory();
        _projectList = projectList;
        _jobList = jobList;
        _jobManager = JobManager.start(5);
        _projectSubscription.setTo(
                projectList
                        .dirtyProjects()
                        .subscribe(
                                new ObserverBase<ProjectDirtyNotification>(){
                                    @Override
                                    public void onNext(ProjectDirtyNotification projectDirty){
                                        // Shadow notifications only log an error; only trunk
                                        // changes produce jobs.
                                        if(projectDirty.isTrunk)
                                            buildProjectTrunk(projectDirty);
                                        else
                                            buildProjectShadow(projectDirty);
                                    }
                                }
                        )
        );
    }

    private void buildProjectShadow(ProjectDirtyNotification projectDirty){
        Log.error("Shadow building is not currently supported!");
    }

    private void buildProjectTrunk(ProjectDirtyNotification projectDirty){
        Project project = projectDirty.project;
        // Opening the clone comes first so a missing clone throws before any status, job entry or
        // log is created; the test below relies on this.
        Git git = openOrCreateGit(project.localRepository(_localDir));
        // Overwrites the previous result with Unknown for the duration of the build; finish later
        // sets Succeeded or Failed for the same ref.
        _projectList.setBranchStatus(project, project.trunk.branch, projectDirty.gitRef, ProjectBranchStatus.Status.Unknown);
        JobsList.Entry jobListEntry = _jobList.add(project.displayName);
        // The log file is named after the job id plus ".html", the same name the mail link points
        // to under /log/.
        WorkItemLog log = WorkItemLog.create(_jobLogDir.slash(jobListEntry.id + ".html"));
        WorkItem.JobUpdater jobUpdater = new WorkItem.JobUpdater(){
            // Each JobsList call returns an updated entry and the next call must be given the
            // latest one, so the current entry is kept here and replaced on every update.
            private JobsList.Entry _currentState = jobListEntry;

            @Override
            public void finish(boolean success){
                _currentState = _jobList.finish(_currentState, success);
                _projectList.setBranchStatus(project, project.trunk.branch, projectDirty.gitRef, success ? ProjectBranchStatus.Status.Succeeded : ProjectBranchStatus.Status.Failed);
                Mail
                    .from("cycles@ci.example")
                    .to(project.notify)
                    .subject("Build of " + project.displayName + (success ? " succeeded" : " failed"))
                    .body("<html>click <a href='http://build1.ci.example:" + _controller.configuration.port + "/log/" + _currentState.id + ".html" + "'>here</a> to view log</html>")
                    .sendHtml();
            }

            @Override
            public void start(){
                _currentState = _jobList.start(_currentState);
            }

            @Override
            public void startStep(String stepName){
                _currentState = _jobList.startStep(_currentState, stepName);
            }
        };
        TrunkWorkItem workItem = new TrunkWorkItem(log, git, project, jobUpdater);
        // Returns once the item is handed to the job manager; the build and every JobUpdater
        // callback happen later, through the work item.
        workItem.startOn(_jobManager);
    }

    /**
     * Builds the trunk of the project with this display name again, at the ref its branch status records.
     */
    public void buildTrunkAgain(String projectName){
        // Projects are checked in list order; a project with a matching name but no recorded
        // status is skipped, and the first match that has a status is built.
        for(Project project : _projectList.getAllProjects()){
            if(!project.displayName.equals(projectName))
                continue;
            ProjectBranchStatus status = _projectList.getBranchStatus(project, project.trunk.branch);
            if(status != null){
                // The rebuild reuses the ref recorded in the branch status, so it builds the same
                // commit again rather than the remote's current one.
                buildProjectTrunk(ProjectDirtyNotification.trunk(project, status.commitRef));
                return;
            }
        }
        // Reached when no project has this name, or when every match lacks a status.
        Log.error("Not building " + projectName + " again: there is no such project, or it has no recorded status");
    }

    @Override
    public void close(){
        // Unsubscribing first stops new notifications from reaching a job manager that is shutting
        // down.
        _projectSubscription.close();
        _jobManager.shutdown();
    }

    public static class Tests extends TestBase{
        @Test
        public void testMissingCloneLeavesNoFolderUnfinishedJobOrUnknownStatus(){
            CyclesController controller = CyclesController.Testing.create();
            ProjectList projects = ProjectList.Testing.createEmpty(controller.time());
            Filename local = tempDir().slash("never cloned");
            Project project = new Project("missing", 1, "missing clone",
                    new Project.Trunk(new Project.Trunk.RemoteRepository("file:///nowhere", "file:///nowhere"), "master", "build.sh", null),
                    ListEx.<Project.Shadow>empty(), local.toString(), "testing@cycles.example");
            projects.add(project);
            projects.setBranchStatus(project, "master", "built-ref", ProjectBranchStatus.Status.Succeeded);
            JobsList jobs = JobsList.open(controller.time(), tempDir().path());
            JobStarter starter = createWith(controller.configuration, controller, projects, jobs);
            try{
                starter.buildTrunkAgain(project.displayName);
                fail("building without a clone should be refused");
            }
            catch(ProgramError expected){
            }
            assertFalse("the folder was left behind", local.exists());
            assertEquals(0, jobs.count());
            assertEquals(ProjectBranchStatus.Status.Succeeded, projects.getBranchStatus(project, "master").success);
        }
    }

    /**
     * Unlike Repositories.getOrCreate this never clones; a missing directory is an error.
     */
    private Git openOrCreateGit(Filename localRepositoryDir){
        if(localRepositoryDir.exists())
            return Git.open(localRepositoryDir.ensureDirectory());
        throw ProgramError.withMessage("Automatic initialization of local git repository is not supported yet");
    }
}
