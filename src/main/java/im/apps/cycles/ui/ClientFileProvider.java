/*
 * Serves files bundled as classpath resources in a "client" folder next to this class's package as
 * REST responses. The URL path becomes the resource name, and its extension picks the MIME type.
 * The resource stream is then handed to the connection. The root path is first rewritten to
 * index.html. Any failure while finding or sending a file, including a missing resource, is logged
 * and answered with a not-found response instead of being thrown.
 */
package im.apps.cycles.ui;

import im.common.Ensure;
import im.common.logs.Log;
import im.common.logs.Logger;
import im.common.rest.RestConnection;
import im.common.rest.RestConnectionFake;
import im.common.rest.RestHandler;
import im.common.rest.RestResult;
import im.common.rest.RestServer;
import im.common.testing.TestBase;

import java.io.InputStream;

import org.junit.Test;

/** Knows where to get client files from and how to expose them over REST. */
public class ClientFileProvider implements RestHandler
  {

  public static class Tests extends TestBase 
    {

    /**
     * Runs one URL through RestServer.Testing against a newly created provider and returns the
     * fake result for assertions.
     */
    private RestConnectionFake.FakeRestResult run(String url)
      {
      return RestServer.Testing.run(url, create());      
      }

    @Test
    public void testindexHtml()
      {
      RestConnectionFake.FakeRestResult result = run("http://server/index.html");
      assertEndsWith("</html>", result.data);
      }
    }

  public static ClientFileProvider create()
    {
    return new ClientFileProvider();
    }
  
  
  /**
   * Matching ignores case, so "PNG" maps to image/png. Unknown or empty extensions fall back to
   * text/plain.
   */
  private static String mimeTypeFor(String extension)
    {
    switch (extension.toLowerCase()) {
      case "html": return "text/html";
      case "png": return "image/png";
      case "jpg": return "image/jpeg";
      case "jpeg": return "image/jpeg";
      case "ico": return "image/x-icon";
      case "css": return "text/css";
      case "js": return "application/javascript";
      case "xml": return "text/xml";
      default: return "text/plain";
      }
    }
  
  private final Logger _log = Log.loggerFor("rest");
  
  
  private ClientFileProvider()
    {
    }
  
  
  // Extracts the extension out of the path.
  private String extension(String path)
    {
    // Only the text after the last dot counts, so "/lib/app.min.js" yields "js". A path with no
    // dot yields "", which mimeTypeFor turns into text/plain.
    int lastDot = path.lastIndexOf(".");
    return lastDot == -1 
      ? "" 
      : Ensure.notNull(path.substring(lastDot + 1));
    }

  
  @Override
  public RestResult handle(RestConnection connection)
    {
    String path = connection.url().path();
    _log.info("Initial path " + path);
    // A bare root maps to index.html so the main page loads at the server's base address.
    if (path.equals("/"))
      path = "/index.html";
    _log.info("new path " + path);
    try {
      String mimeType = mimeTypeFor(extension(path));
      // The name is relative, so getResourceAsStream resolves it against this class's package:
      // "/app.css" becomes "client/app.css" there.
      String pathToFind = "client" + path;
      // getResourceAsStream returns null when no such resource exists, and Ensure.notNull guards
      // that before the stream is sent.
      InputStream stream = Ensure.notNull(ClientFileProvider.class.getResourceAsStream(pathToFind));
      _log.info("delivering " + path + " as " + mimeType);
      return connection.sendStream(mimeType, stream);
      }
    catch (Exception theException) {
      Log.error(theException, "Failed to get " + path);
      return connection.fileNotFound();
      }      
    }
  
  
  }
