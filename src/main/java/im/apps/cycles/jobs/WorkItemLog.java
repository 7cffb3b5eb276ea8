/*
 * Writes a work item's progress as HTML fragments, one element per line, to a PrintStream:
 * headings for steps and pre blocks for process messages and a process's stdout and stderr. Steps
 * nest, since beginStep pushes a name and endStep pops the latest, and the heading level follows
 * the nesting depth. Each public write holds one lock, so lines from output listeners and step
 * changes on different threads do not interleave.
 */
package im.apps.cycles.jobs;

import im.common.Ensure;
import im.common.Result;
import im.common.io.Filename;
import im.common.logs.Log;
import im.common.time.Clock;

import java.io.PrintStream;
import java.util.Stack;

import javax.annotation.Nullable;

import org.apache.commons.lang3.StringEscapeUtils;

public class WorkItemLog
{
  public static class Testing
  {
    public static WorkItemLog create()
    {
      return new WorkItemLog(Ensure.notNull(System.out));
    }
  }

  public static WorkItemLog create(Filename file)
  {
    return new WorkItemLog(file.output());
  }

  public static WorkItemLog create(PrintStream out)
  {
    return new WorkItemLog(out);
  }

  private final Object _lockObject = new Object();
  private final PrintStream _out;
  /**
   * Names of the open steps, innermost on top; its size picks the heading level.
   */
  private final Stack<String> _steps = new Stack<String>();

  private WorkItemLog(PrintStream out)
  {
    _out = out;
  }

  public void beginStep(String step)
  {
    synchronized (_lockObject)
    {
      Log.info("Begin step " + step);
      _steps.push(step);
      // The first open step gives h1, a step opened inside it gives h2, and so on.
      String tag = "h" + _steps.size();
      log(tag, null, step);
    }
  }

  public Result endStep(Result result)
  {
    synchronized (_lockObject)
    {
      // An endStep with no open step is logged as step "unknown" instead of failing on an empty
      // stack.
      String step = _steps.isEmpty() ? "unknown" : _steps.pop();
      String message = "End of step " + step + " - " + result;
      Log.info(message);
      process(message);
    }
    // Returns the result unchanged so callers can pass it along.
    return result;
  }

  /**
   * Not synchronized itself, so callers hold _lockObject. Content is HTML-escaped and each element
   * carries the current time in milliseconds, so stdout "a < b" becomes a pre element with class
   * stdout holding "a &lt; b".
   */
  private void log(String tag, @Nullable String cssClass, String content)
  {
    String classAttribute = cssClass == null ? "" : " class=\"" + cssClass + "\"";
    _out.println("<" + tag + classAttribute + " time=\"" + Clock.now().timeInMillis() + "\">" + StringEscapeUtils.escapeHtml4(content) + "</" + tag + ">");
  }

  public void process(String message)
  {
    synchronized (_lockObject)
    {
      log("pre", "process", message);
    }
  }

  public void stderr(String message)
  {
    synchronized (_lockObject)
    {
      log("pre", "stderr", message);
    }
  }

  public void stdout(String message)
  {
    synchronized (_lockObject)
    {
      log("pre", "stdout", message);
    }
  }
}
