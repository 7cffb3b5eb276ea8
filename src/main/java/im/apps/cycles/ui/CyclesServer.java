/*
 * Starts a REST server on a given port and mounts the handlers that make up the web interface.
 * Bundled client files are served at the root, callback-wrapped updates under /update, and job log
 * files under /log. A /stopServer endpoint stops the controller. The server listens as soon as it
 * is constructed and stays up until close, so callers hold it in try-with-resources as the test
 * does. root and url only build addresses on that server.
 */
package im.apps.cycles.ui;

import im.apps.cycles.business.CyclesController;
import im.apps.cycles.data.JobsList;
import im.apps.cycles.data.ProjectList;
import im.common.Disposable;
import im.common.Ensure;
import im.common.Result;
import im.common.io.Sockets;
import im.common.io.Web;
import im.common.logs.Log;
import im.common.logs.Logger;
import im.common.rest.RestConnection;
import im.common.rest.RestHandler;
import im.common.rest.RestResult;
import im.common.rest.RestServer;
import im.common.testing.TestBase;

import java.net.URL;

import javax.annotation.Nullable;

import org.junit.Test;

public class CyclesServer implements Disposable
  {

  public static class Config
    {
    @Nullable String name;
    @Nullable Integer port;
    }
  
  public static class Testing
    {
    public static CyclesServer create()
      {
      // Uses a free port and the testing factories, so a test server does not collide with a fixed
      // port already in use.
      return CyclesServer.start(
        Sockets.freePort(), 
        "testing server", 
        Ensure.notNull(CyclesController.Testing.create()),
        Ensure.notNull(ProjectList.Testing.create()),
        Ensure.notNull(JobsList.Testing.create())
      );
      }
    }
  
  
  public static class Tests extends TestBase
    {
    @Test
    public void testmainPage()
      {
      // Try-with-resources closes the server even when an assertion fails, releasing the port.
      try (CyclesServer server = CyclesServer.Testing.create()) {
        String result = Web.readUrlSync(server.root());
        assertStartsWith("<html>", result);
        assertEndsWith("</html>", result);
        }
      }
    }
  
  
  public static CyclesServer start(
    int port,
    String name,
    final CyclesController controller, 
    ProjectList projects,
    JobsList jobs
  )
    {
    return new CyclesServer(port, name, controller, projects, jobs);
    }
  
  
  private final Logger _log = Log.loggerFor("rest");
  private final RestServer _server;
  
  public CyclesServer(int port, String name, final CyclesController controller, ProjectList projects, JobsList jobs)
    {
    _server = RestServer.onPort(port);
    _log.info("listening on port " + port);

    ClientFileProvider ui = ClientFileProvider.create();
    _server.add("/", ui);
    // The update handler gets the controller's global time along with the job and project lists,
    // so update messages are stamped with that clock.
    _server.add("/update", UpdateServer.create(controller.time(), ServerInfo.create(name), jobs, projects));
    // Log files come from the controller's configured job log directory, so "/log/name?start=n"
    // tails that file from position n.
    _server.add("/log", FileTailer.expose(controller.configuration.jobLogsDir));
    _server.add("/stopServer", new RestHandler()
      {
      @Override
      public RestResult handle(RestConnection connection)
        {
        // Stops the controller, then reports success to the caller.
        controller.stop();
        return connection.sendResult(Result.success());
        }
      
      });
    }  
  

  @Override
  public void close()
    {
    _server.close();
    }

  
  public URL root()
    {
    return _server.url("/");
    }
  
  
  public URL url(String path)
    {
    return _server.url(path);
    }
  
  
  }
