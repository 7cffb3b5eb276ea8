/*
 * Holds only a test that looks up client/cycles.js as a classpath resource next to this class. It
 * prints the resource's URL and copies its bytes to standard output.
 */
package im.apps.cycles.ui;

import im.common.ProgramError;
import im.common.testing.TestBase;

import java.io.InputStream;
import java.net.URL;

import org.apache.commons.io.IOUtils;
import org.junit.Test;

public class ResourceDirectory
  {
  
  public static class Tests extends TestBase
    {
    @Test
    public void testCyclesJs()
      {
      try {
        URL url = ResourceDirectory.class.getResource("client/cycles.js");
        System.out.println(url);
        try (InputStream stream = ResourceDirectory.class.getResourceAsStream("client/cycles.js")) {
          IOUtils.copy(stream, System.out);
          }
        }
      catch (Exception theException) {
        throw ProgramError.insteadOf(theException);
        }
      }
    }
    
  
  }
