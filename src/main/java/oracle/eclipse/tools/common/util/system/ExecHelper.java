/*
 * Starts an external command in the given working directory and wraps the live process in a
 * RuntimeResponse that captures its output on background threads; the short overload merges stderr
 * into stdout.
 */
package oracle.eclipse.tools.common.util.system;

import java.io.File;
import java.io.IOException;

public class ExecHelper
{
  public static RuntimeResponse async(String[] cmd, File dir, String name)
    throws IOException
  {
    return async(cmd, dir, name, true);
  }

  public static RuntimeResponse async(String[] cmd, File dir, String name, boolean redirectErrorStream) throws IOException
  {
    ProcessBuilder builder = new ProcessBuilder(cmd);

    builder.directory(dir);

    builder.redirectErrorStream(redirectErrorStream);

    Process process = builder.start();

    return new RuntimeResponseImpl(process, name, redirectErrorStream);
  }
}
