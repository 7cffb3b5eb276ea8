package im.apps.cycles.business;

import im.apps.cycles.data.JobsList;
import im.common.datastore.DataStoreInDirectory;
import im.common.io.Filename;
import im.common.logs.Log;
import im.common.testing.TemporaryDirectory;
import im.common.testing.TestBase;

import java.util.List;

import org.junit.Test;

/**
 * Moves finished jobs out of the jobs directory into the archive, so the job list stays short. The job with the
 * highest id stays, so the job list goes on numbering after it: job logs are named by id and must never be reused.
 */
public class JobArchiver{
    public static void runUsing(Filename jobsDir, Filename archiveDir){
        List<JobsList.Entry> jobs = DataStoreInDirectory.in(jobsDir, "jobs").valuesAs(JobsList.Entry.class).toList();
        int latest = 0;
        for(JobsList.Entry job : jobs)
            latest = Math.max(latest, job.id);
        for(JobsList.Entry job : jobs){
            if(job.finished == null || job.id == latest)
                continue;
            Filename file = jobsDir.slash(job.id + ".jobs");
            if(!file.asFile().renameTo(archiveDir.ensureDirectory().slash(file.filename()).asFile()))
                Log.error("Unable to archive job file " + file);
        }
    }

    public static class Tests extends TestBase{
        @Test
        public void testFinishedJobsMoveButTheLatestStays(){
            TemporaryDirectory jobsDir = tempDir();
            TemporaryDirectory archiveDir = tempDir();
            JobsList jobs = JobsList.open(GlobalTime.create(), jobsDir.path());
            JobsList.Testing.addJobTo(jobs);
            JobsList.Testing.addWaitingTo(jobs);
            JobsList.Testing.addJobTo(jobs);

            JobArchiver.runUsing(jobsDir.path(), archiveDir.path());

            assertTrue("finished job archived", archiveDir.slash("1.jobs").isFile());
            JobsList after = JobsList.open(GlobalTime.create(), jobsDir.path());
            assertEquals(2, after.count());
            assertEquals(4, after.add("next").id);
        }
    }
}
