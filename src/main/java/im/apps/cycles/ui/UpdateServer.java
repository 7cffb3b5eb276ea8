/*
 * Answers client polls with a call to a JavaScript callback that wraps a JSON update. The update
 * carries the current global time, plus the jobs and projects changed after the time given as the
 * last URL segment. Server information is included only when that time is 0. Project changes
 * arrive through a subscription made in the constructor and are cached by id under a lock, because
 * subscriber and request threads may differ. A client can pass the returned time back on its next
 * poll to get only newer changes.
 */
package im.apps.cycles.ui;

import im.apps.cycles.business.GlobalTime;
import im.apps.cycles.data.JobsList;
import im.apps.cycles.data.Project;
import im.apps.cycles.data.ProjectList;
import im.common.Ensure;
import im.common.Safe;
import im.common.functions.Actions;
import im.common.json.Json;
import im.common.logs.Log;
import im.common.logs.Logger;
import im.common.rest.RestConnection;
import im.common.rest.RestConnectionFake;
import im.common.rest.RestHandler;
import im.common.rest.RestResult;
import im.common.rest.RestServer;
import im.common.testing.TestBase;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

import org.junit.Test;

/** Provides update information for any connected clients.*/
public class UpdateServer implements RestHandler
  {
  
  public static class Testing
    {
    public static RestHandler create()
      {
      JobsList list = Ensure.notNull(JobsList.Testing.create());
      return UpdateServer.create(list.time(), ServerInfo.Testing.withName("guido"), list, ProjectList.Testing.create());
      }
    }
  
  
  public static class Tests extends TestBase
    {
    @Test
    public void testServerInformation()
      {
      RestHandler handler = Testing.create();
      RestConnectionFake.FakeRestResult result = RestServer.Testing.run("http://update/0?callback=f", handler);
      assertContains("guido", result.data);
      }
    }
  
  
  public static RestHandler create(GlobalTime time, ServerInfo server, JobsList jobs, ProjectList projects)
    {
    return new UpdateServer(time, server, jobs, projects);
    }
  
  
  /**
   * Empty job and project lists are stored as null rather than as empty lists, so an update with
   * nothing new has only the time, plus server info on a first request.
   */
  private class UpdateMessage
    {
    private final int time;
    public final @Nullable ServerInfo server;
    @Nullable
    private final List<JobsList.Entry> queue;
    @Nullable
    private final List<Project> projects;
    
    public UpdateMessage(int time, @Nullable ServerInfo serverInfo, List<JobsList.Entry> jobs, List<Project> projects)
      {
      this.time = time;
      this.server = serverInfo;
      this.queue = jobs.size() > 0 ? jobs : null;
      this.projects = projects.size() > 0 ? projects : null;
      }
    }
  
  
  private final Object _lockObject = new Object();
  /**
   * Keyed by project id, so a later update for the same project replaces the earlier one and only
   * the latest version is reported.
   */
  private final Map<String, Project> _currentProjects = new HashMap<>();
  private final ProjectList _projects;
  private final GlobalTime _time;
  private final ServerInfo _server;
  private final JobsList _jobs;
  private final Logger _log = Log.loggerFor("rest");

  
  private UpdateServer(GlobalTime time, ServerInfo server, JobsList jobs, ProjectList projects)
    {
    _time = time;
    _server = server;
    _jobs = jobs;
    _projects = projects;
    // _projectChanged is ready here because field initializers run before the constructor body,
    // even though it is declared further down.
    projects.updatedProjects().subscribe(_projectChanged);
    }
  
  
  private final Actions.Action1<Project> _projectChanged = new Actions.Action1<Project>()
    {
    @Override
    public void run(Project theProject)
      {
      // Shared with projectsSince, which copies the map under the same lock, so a request never
      // iterates while a subscriber inserts.
      synchronized (_lockObject) {
        _currentProjects.put(theProject.id, theProject);
        }
      }    
    };
  
  
  @Override
  public RestResult handle(RestConnection connection)
    {
    _log.info("Got request for " + connection.url());
    // The last URL segment is the client's last seen time: "/update/0" asks for everything and
    // also gets server info.
    int startAt = Safe.integer(connection.url().filename());
    _log.info("starting at " + startAt);
    _log.info(connection.url().string("callback"));
    String callback = connection.url().string("callback");
    ServerInfo server = (startAt == 0) ? _server : null;
    UpdateMessage message = new UpdateMessage(_time.peek(), server, _jobs.jobsSince(startAt), projectsSince(startAt));
    // With callback=f the body is "f({...});", so the client can load it as a script and receive
    // the update through its own function.
    return connection.sendString("text/plain", callback + "(" + Json.encode(message) + ");");
    }
  
  
  private List<Project> projectsSince(int time)
    {
    List<Project> result;
    synchronized (_lockObject) {
      result = new ArrayList<>();
      for (Project project : _currentProjects.values()) {
        // The comparison is strict, so a project stamped exactly at startAt is not sent again to a
        // client that already reported that time.
        if (project.time > time) result.add(project);
        }
      }
    return result;
    }
  
  
  }
