/*
 * Command-line entry point for the Cycles server. It reads its optional flags into public fields,
 * resolves them into a CyclesConfiguration and archives jobs from the jobs directory. It then
 * opens the project and job lists on one shared GlobalTime, restarts jobs that were in progress,
 * starts polling for project changes and starts the web server. Finally it blocks until the
 * controller is stopped. Logging is set up on its own from the data and log directory flags, using
 * the same directory rule as the configuration.
 */
package im.apps.cycles;

import im.apps.cycles.business.CyclesConfiguration;
import im.apps.cycles.business.CyclesController;
import im.apps.cycles.business.GlobalTime;
import im.apps.cycles.business.JobArchiver;
import im.apps.cycles.business.JobStarter;
import im.apps.cycles.business.ProjectWatcher;
import im.apps.cycles.data.JobsList;
import im.apps.cycles.data.ProjectList;
import im.apps.cycles.ui.CyclesServer;
import im.common.Ensure;
import im.common.Habitat;
import im.common.Result;
import im.common.ValueResult;
import im.common.applications.Application;
import im.common.applications.Optional;
import im.common.io.Filename;
import im.common.logs.Log;

import javax.annotation.Nullable;

public class Cycles extends Application{
    /**
     * A blank value here and in the other blank-defaulted directory flags makes
     * CyclesConfiguration use a subdirectory of the data directory instead.
     */
    @Optional(flag="archivedir",description="the archive directory", defaultValue="") @Nullable
    public String configArchiveDirectory;

    @Optional(flag="data", description="where all output files should be stored", defaultValue="data") @Nullable
    public String configDataDirectory;

    @Optional(flag="jobslogdir", description="the directory where job logs are stored", defaultValue="") @Nullable
    public String configJobLogsDirectory;

    @Optional(flag="jobsdir", description="the directory where jobs are stored", defaultValue="") @Nullable
    public String configJobsDirectory;

    @Optional(flag="localDir", description="the root for local git repositories", defaultValue="") @Nullable
    public String configLocalDirectory;

    @Optional(flag="logdir", description="the directory where program logs are written ", defaultValue="") @Nullable
    public String configLogDirectory;

    /**
     * Zero asks CyclesConfiguration to pick a free port.
     */
    @Optional(flag="port", description="the port to listen on", defaultValue="0")
    public int configPort;

    @Optional(flag="projectdir", description="the directory where project files are written ", defaultValue="") @Nullable
    public String configProjectDirectory;

    @Optional(flag="name", description="the instance name", defaultValue="") @Nullable
    public String configServerName;

    public static void main(String[] args){
        start(new Cycles(), Ensure.notNull(args));
    }

    @Override
    public Result execute(){
        // Every directory is created or checked inside create, so a bad path comes back as a
        // failed result and ends execution before anything else starts.
        ValueResult<CyclesConfiguration> result = CyclesConfiguration.create(configDataDirectory, configLogDirectory, configJobsDirectory, configJobLogsDirectory, configLocalDirectory, configProjectDirectory, configArchiveDirectory, configPort, configServerName);
        if(result.failed())
            return result;
        CyclesConfiguration configuration = Ensure.notNull(result.value());
        Log.info("host and domain name is " + Habitat.fullDomainName());
        // Archiving runs before JobsList opens the same jobs directory.
        JobArchiver.runUsing(configuration.jobsDir, configuration.archiveDir);
        // This single clock is passed to the project list, the job list and the controller so they
        // all share it.
        GlobalTime time = GlobalTime.create();
        ProjectList projects = ProjectList.open(time, configuration.projectsDir, configuration.projectStatusDir);
        JobsList jobs = JobsList.open(time, configuration.jobsDir);
        CyclesController controller = CyclesController.create(time, configuration);
        // The starter must exist before the restart call below, which hands unfinished jobs to it.
        JobStarter starter = JobStarter.createWith(configuration, controller, projects, jobs);
        jobs.restartAnythingThatWasInProgress(starter);
        ProjectWatcher.watch(controller, projects);
        // Try-with-resources closes the server once waitForFinish returns, which happens after
        // some other thread calls controller.stop().
        try(CyclesServer server = CyclesServer.start(configuration.port, configuration.name, controller, projects, jobs)){
            controller.waitForFinish();
        }
        starter.close();
        return Result.success();
    }

    @Override
    protected void initializeLog(){
        // This uses the public helper that create also relies on, so program logs go to the
        // directory the configuration later reports as logDir, even though logging is set up
        // before execute runs.
        Filename directory = CyclesConfiguration.calculateLogDirectory(configDataDirectory, configLogDirectory);
        Log.toDirectory(directory);
        Log.toDirectory("rest", directory);
    }
}
