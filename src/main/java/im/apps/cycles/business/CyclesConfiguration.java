/*
 * Resolves the directory layout, port and instance name of a Cycles server from optional settings.
 * Each blank directory setting falls back to a fixed subdirectory of the data directory, which
 * itself defaults to "data" under the current directory, and every chosen directory goes through
 * ensureDirectory. create turns any exception into a failed ValueResult. Testing builds an
 * instance inside a temporary directory that is torn down with the test, and Tests checks that
 * overriding the project directory leaves the status directory under data.
 */
package im.apps.cycles.business;

import im.common.Ensure;
import im.common.Habitat;
import im.common.ValueResult;
import im.common.io.Filename;
import im.common.io.Sockets;
import im.common.logs.Log;
import im.common.testing.TemporaryDirectory;
import im.common.testing.TestBase;

import javax.annotation.Nullable;

import org.junit.Test;

public class CyclesConfiguration{
    public final Filename archiveDir;
    public final Filename jobLogsDir;
    public final Filename jobsDir;
    public final Filename localDir;
    public final Filename logDir;
    public final int port;
    public final Filename projectsDir;
    /**
     * Not settable by any flag: create always puts it at data/status.
     */
    public final Filename projectStatusDir;
    public final String name;

    public static class Testing{
        public static CyclesConfiguration create(){
            TemporaryDirectory directory = TemporaryDirectory.create();
            // Arguments follow the constructor's order of log, jobs, joblogs, projects, status,
            // local, archive, so each directory name here matches its field.
            CyclesConfiguration result = new CyclesConfiguration(directory.slash("log"), directory.slash("jobs"), directory.slash("joblogs"), directory.slash("projects"), directory.slash("status"), directory.slash("local"), directory.slash("archive"), Sockets.freePort(), "test server");
            TestBase.addTeardown(directory);
            return result;
        }
    }

    public static class Tests extends TestBase{
        @Test
        public void testProjectDirectoryLeavesStatusInData(){
            TemporaryDirectory directory = tempDir();
            CyclesConfiguration configuration = create(directory.toString(), null, null, null, null, directory.slash("projects").toString(), null, 0, null).value();
            assertEquals(directory.slash("projects").fullPath(), configuration.projectsDir.fullPath());
            assertEquals(directory.slash("status").fullPath(), configuration.projectStatusDir.fullPath());
        }
    }

    /**
     * Uses configLogDirectory unless it is blank, otherwise data/log.
     */
    private static Filename calculateLogDirectory(Filename data, @Nullable String configLogDirectory){
        return Filename.ifBlank(configLogDirectory, data.slash("log")).ensureDirectory();
    }

    /**
     * Public so Cycles.initializeLog can find the log directory before create has run, using the
     * same data-directory default.
     */
    public static Filename calculateLogDirectory(@Nullable String configDataDirectory, @Nullable String configLogDirectory){
        Filename data = Filename.ifBlank(configDataDirectory, Habitat.currentDirectory().slash("data"));
        return calculateLogDirectory(data, configLogDirectory);
    }

    /**
     * Passes root as the data directory with every other setting left blank, port 0 and the given
     * name, so all directories land under root and a free port is chosen.
     */
    public static CyclesConfiguration create(Filename root, String name){
        return create(root.toString(), null, null, null, null, null, null, 0, name).value();
    }

    /**
     * Example: data "/srv/c" with every other setting null gives /srv/c/log, /srv/c/job,
     * /srv/c/joblog, /srv/c/local, /srv/c/project, /srv/c/status and /srv/c/archive.
     */
    public static ValueResult<CyclesConfiguration> create(@Nullable String configDataDirectory, @Nullable String configLogDirectory, @Nullable String configJobsDirectory, @Nullable String configJobLogsDirectory, @Nullable String configLocalDirectory, @Nullable String configProjectDirectory, @Nullable String configArchiveDirectory, int configPort, @Nullable String configServerName){
        try{
            Filename data = Filename.ifBlank(configDataDirectory, Habitat.currentDirectory().slash("data"));
            Log.info("data directory is " + data.fullPath());
            Filename log = calculateLogDirectory(data, configLogDirectory);
            Filename jobs = Filename.ifBlank(configJobsDirectory, data.slash("job")).ensureDirectory();
            Filename joblogs = Filename.ifBlank(configJobLogsDirectory, data.slash("joblog")).ensureDirectory();
            Filename local = Filename.ifBlank(configLocalDirectory, data.slash("local")).ensureDirectory();
            Filename projects = Filename.ifBlank(configProjectDirectory, data.slash("project")).ensureDirectory();
            // configProjectDirectory does not move this directory: status stays under data even
            // when projects live elsewhere, as the test checks.
            Filename status = data.slash("status").ensureDirectory();
            Filename archive = Filename.ifBlank(configArchiveDirectory, data.slash("archive")).ensureDirectory();
            // Only zero triggers the free-port lookup; any other value is used as given.
            int port = configPort == 0 ? Sockets.freePort() : configPort;
            String cName = configServerName == null ? "" : Ensure.notNull(configServerName);
            // Both null and "" end up here as "cycles on " plus the machine name.
            String name = Ensure.notNull(cName.length() == 0 ? "cycles on " + Habitat.machineName() : cName);
            CyclesConfiguration configuration = new CyclesConfiguration(log, jobs, joblogs, projects, status, local, archive, port, name);
            return ValueResult.success(configuration);
        }
        catch(Exception theException){
            // Any exception from resolving or creating a directory, or from the port lookup, ends
            // up here with its message appended.
            return ValueResult.failure("invalid directories.. " + theException.getMessage());
        }
    }

    private CyclesConfiguration(Filename logDir, Filename jobsDir, Filename jobLogsDir, Filename projectsDir, Filename projectStatusDir, Filename localDir, Filename archive, int port, String name){
        // ensureDirectory is applied again here because Testing.create calls the constructor
        // directly with paths that create never touched.
        this.logDir = logDir.ensureDirectory();
        this.jobsDir = jobsDir.ensureDirectory();
        this.jobLogsDir = jobLogsDir.ensureDirectory();
        this.projectsDir = projectsDir.ensureDirectory();
        this.projectStatusDir = projectStatusDir.ensureDirectory();
        this.localDir = localDir.ensureDirectory();
        this.archiveDir = archive.ensureDirectory();
        this.port = port;
        this.name = name;
    }
}
