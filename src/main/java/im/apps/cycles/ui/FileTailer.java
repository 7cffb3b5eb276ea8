/*
 * Answers REST requests by sending a file from one fixed directory, named by the filename in the
 * request URL. The "start" query parameter can skip to a position in the file. A client can poll
 * with a growing start value to read only what was appended since its last read. A missing file
 * gets a not-found response. Any exception while handling is rethrown as a ProgramError rather
 * than answered. Testing builds a temporary directory and a test server mounted at /fred, and the
 * environment closes both.
 */
package im.apps.cycles.ui;

import im.common.Disposable;
import im.common.ProgramError;
import im.common.io.Filename;
import im.common.io.Web;
import im.common.rest.RestConnection;
import im.common.rest.RestHandler;
import im.common.rest.RestResult;
import im.common.rest.RestServer;
import im.common.rest.RestUrl;
import im.common.testing.TemporaryDirectory;
import im.common.testing.TestBase;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;

import org.junit.Test;

/** Sends the contents of a file in a directory, optionally from a given start position. */
public class FileTailer implements RestHandler
  {
  
  public static class Testing
    {
    public static class TestEnvironment implements Disposable
      {
      public final TemporaryDirectory directory;
      public final RestServer server;

      public TestEnvironment(TemporaryDirectory dir, RestServer server)
        {
        this.directory = dir;
        this.server = server;
        }

      @Override
      public void close()
        {
        // The server is closed before the directory, so no request can still be reading a file
        // while the directory is removed.
        this.server.close();
        this.directory.close();
        }
      }
    
    public static TestEnvironment createWith(String ... files)
      {
      TemporaryDirectory dir = TemporaryDirectory.createWith(files);
      RestServer server = RestServer.Testing.create();
      server.add("/fred", new FileTailer(dir.path()));
      return new TestEnvironment(dir, server);
      }
    }
  
  
  public static class Tests extends TestBase
    {
    @Test
    public void testSimpleFile()
      {
      try (Testing.TestEnvironment server = Testing.createWith("blah", "small stinking bananas")) {
        String result = Web.readUrlSync(server.server.url("/fred/blah"));
        assertEquals("small stinking bananas", result);
        }
      }
    
    @Test
    public void testsendingEndOfFile()
      {
      try (Testing.TestEnvironment server = Testing.createWith("blah", "small stinking bananas")) {
        // 22 is the length of "small stinking bananas", so starting there sends an empty body.
        String result = Web.readUrlSync(server.server.url("/fred/blah?start=22"));
        assertEquals("", result);
        }
      }
    
    @Test
    public void testpartialFile()
      {
      try (Testing.TestEnvironment server = Testing.createWith("blah", "small stinking bananas")) {
        String result = Web.readUrlSync(server.server.url("/fred/blah?start=6"));
        assertEquals("stinking bananas", result);
        }
      }
    
    @Test
    public void testMissingFileEndsTheResponse()
      {
      try (Testing.TestEnvironment server = Testing.createWith("blah", "small stinking bananas")) {
        // Opens the connection by hand rather than with Web.readUrlSync, so the 404 status and the
        // error body can be inspected.
        HttpURLConnection connection = (HttpURLConnection) server.server.url("/fred/nothing").openConnection();
        // The read timeout makes the test fail instead of hanging if the not-found response is
        // never completed.
        connection.setReadTimeout(5000);
        assertEquals(HttpURLConnection.HTTP_NOT_FOUND, connection.getResponseCode());
        InputStream body = connection.getErrorStream();
        assertEquals(-1, body == null ? -1 : body.read());
        }
      catch (IOException theException) {
        throw ProgramError.insteadOf(theException);
        }
      }
    }
  
  
  public static RestHandler expose(Filename path)
    {
    return new FileTailer(path);
    }

  
  private final Filename _dir;

  
  private FileTailer(Filename dir)
    {
    _dir = dir;
    }
  
  
  @Override
  public RestResult handle(RestConnection connection)
    {
    try {
      RestUrl url = connection.url();
      String filename = url.filename();
      // Defaults to 0 when absent, which sends the whole file. For "small stinking bananas",
      // start=6 sends "stinking bananas".
      int startPosition = url.optionalInt("start", 0);
      Filename file = _dir.slash(filename);
      // Only an existing file is sent; anything else under the directory name gets fileNotFound.
      if (file.isFile())
        return connection.sendFile(file, startPosition);
      return connection.fileNotFound();
      }
    catch (Exception theException) {
      throw ProgramError.insteadOf(theException);
      }
    }

  
  }
