/*
 * Launches the main Cycles application with -projectdir set to the environment's project
 * directory, inside a try-with-resources environment that is closed once that start call returns.
 * Any exception, including one from closing the environment, is rethrown wrapped by
 * ProgramError.insteadOf.
 */
package im.apps.cycles.testing;

import im.apps.cycles.Cycles;
import im.common.Ensure;
import im.common.ProgramError;
import im.common.Result;
import im.common.applications.Application;

/**
 * Starts Cycles against a test project directory
 */
public class CyclesTester extends Application
{
  /**
   * Holds the settings for the test run; close has nothing to release.
   */
  @SuppressWarnings({ "MethodMayBeStatic", "ClassMayBeInterface" })
  private static class CyclesTestEnvironment implements AutoCloseable
  {
    public static CyclesTestEnvironment create()
    {
      return new CyclesTestEnvironment();
    }

    @Override
    public void close() throws Exception
    {
    }

    public String projectDir()
    {
      return "helloworld";
    }
  }

  public static void main(String[] args)
  {
    Application.start(new CyclesTester(), Ensure.notNull(args));
  }

  @Override
  public Result execute()
  {
    try (CyclesTestEnvironment environment = CyclesTestEnvironment.create())
    {
      Application.start(new Cycles(), new String[] { "-projectdir", environment.projectDir() });
      return Result.success();
    }
    catch (Exception exception)
    {
      throw ProgramError.insteadOf(exception);
    }
  }
}
