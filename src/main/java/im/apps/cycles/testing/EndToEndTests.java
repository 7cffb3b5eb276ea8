/*
 * End-to-end checks against a running Cycles system: one builds a real project and inspects its
 * status, job record, served log and notification mail; the other checks that a stop request over
 * HTTP ends a running system.
 */
package im.apps.cycles.testing;

import im.apps.cycles.business.CyclesSystem;
import im.apps.cycles.data.JobsList;
import im.apps.cycles.data.Project;
import im.apps.cycles.data.ProjectBranchStatus;
import im.common.Ensure;
import im.common.Habitat;
import im.common.ThreadPool;
import im.common.io.Web;
import im.common.testing.TestBase;
import im.common.time.TimeSpan;

import org.junit.Test;

public class EndToEndTests extends TestBase
{
  @Test
  public void testBuildHelloWorld()
  {
    // The working directory depends on the machine name, so the matching machine and all others
    // use different fixed directories.
    CyclesTestSystem system = CyclesSystem.Testing.createIn(Habitat.machineName().equalsIgnoreCase("devbox.example") ? "D:/Temp/cyclesplay/latest" : "/Users/tester/play/latest");
    // The anonymous subclass's instance initializer fills the optional fields; the scripts for
    // both platforms print the text that the log check below looks for.
    Project project = system.add(new CyclesTestSystem.SimpleProject()
    {
      {
        name = "trunk of hello world";
        buildUnix = "#!/bin/ksh\necho hello world\n";
        buildWindows = "echo hello world\n";
        notify = "elvis@in.heaven";
      }
    });
    ProjectBranchStatus result = system.buildAndWait(project);
    assertEquals(ProjectBranchStatus.Status.Succeeded, result.success);
    // The system has only this project, so the latest job entry is its build.
    JobsList.Entry job = system.jobs().latest();
    assertEquals("trunk of hello world", job.name);
    assertNotNull("check it's finished", job.finished);
    // Fetches the job's log page by job id over HTTP from the system's own server.
    String log = Web.readUrlSync(system.url("/log/" + job.id + ".html"));
    assertContains("hello world", log);

    // Exactly one mail is expected after the build, addressed to the project's notify address.
    assertEquals(1, system.emails.count());
    assertContains("elvis", Ensure.notNull(system.emails.first().target));
  }

  @Test
  public void testShuttingDownTheSystem()
  {
    try (CyclesSystem system = CyclesSystem.Testing.create())
    {
      // The stop request is sent from a pool thread while this thread is inside system.run, which
      // is given a 10-second span.
      ThreadPool.run(new Runnable()
      {
        @Override
        public void run()
        {
          Web.readUrlSync(system.url("/stopServer"));
        }
      });
      system.run(TimeSpan.fromSeconds(10));
    }
  }
}
