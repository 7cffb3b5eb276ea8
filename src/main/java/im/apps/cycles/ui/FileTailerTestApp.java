/*
 * Manual demo for FileTailer. It writes an HTML file into a temporary directory, serves that
 * directory at /x on port 4000, and prints the file's URL. A pool thread appends a numbered,
 * timestamped paragraph every two seconds, so a browser can watch the file grow. Reading one byte
 * from standard input sets a shared flag that ends the append loop. The server and the directory
 * are then closed by their try blocks.
 */
package im.apps.cycles.ui;

import im.common.ProgramError;
import im.common.Result;
import im.common.ThreadPool;
import im.common.Threads;
import im.common.applications.Application;
import im.common.io.Filename;
import im.common.rest.RestServer;
import im.common.testing.TemporaryDirectory;
import im.common.time.Clock;

import java.io.IOException;
import java.util.concurrent.atomic.AtomicBoolean;

public class FileTailerTestApp extends Application
  {

  public static void main(String[] args)
    {
    Application.start(new FileTailerTestApp(), args);
    }

  
  @Override
  public Result execute()
    {
    // Shared with the appender thread. AtomicBoolean makes the stop signal set by the main thread
    // visible to it.
    final AtomicBoolean finished = new AtomicBoolean(false);
    try (TemporaryDirectory directory = TemporaryDirectory.create()) {
      final Filename theFile = directory.path().slash("baba");
      theFile.write("<h1>hi there</h1><p>wow, this is the infinitely expanding file</p>\n");
      try (RestServer server = RestServer.onPort(4000)) {
        server.add("/x", FileTailer.expose(directory.path()));
        System.out.println(server.url("/x/baba"));
        ThreadPool.run (new Runnable()
          {
          @Override
          public void run()
            {
            int count = 0;
            while (!finished.get()) {
              count++;
              theFile.append("<p style=\"display-inline\"><span style='color:black'>" + count + "</span> the time is now " + Clock.now().toStringSortable() + "   </p>\n"); 
              // Sleeps two seconds between appends, so each poll of the tail URL sees at most a
              // line or so of new content.
              Threads.sleep(2 * 1000L);
              }
            }        
          });
        System.in.read();
        // Set before the server's try block ends, so the loop stops appending once the main thread
        // moves on to closing the server and the directory.
        finished.set(true);
        }
      catch (IOException ioException) {
        throw ProgramError.insteadOf(ioException);
        }      
      }
    return Result.success();
    }
  
  
  }
