package oracle.eclipse.tools.common.util.classloader;

import java.io.IOException;
import java.net.URL;
import java.net.URLClassLoader;

import oracle.eclipse.tools.common.util.logging.LoggingService;

/**
 * This classloader forwards open and close calls to its JarClassLoader parent.
 */

public class ClosableClassLoader extends URLClassLoader
{
  private JarClassLoader parent;
  public ClosableClassLoader(URL[] urls, JarClassLoader parent)
  {
    super(urls, parent);
    this.parent = parent;
  }
  
  /**
   * Opening acts on the parent JarClassLoader only; closing also closes this loader's own jars.
   */
  public void open()
  {
    parent.open();
  }
  public void close()
  {
    parent.close();
    try
    {
      super.close();
    }
    catch (IOException ioe)
    {
      LoggingService.logException("oracle.eclipse.tools.common", ioe, "Failed to close class loader");
    }
  }
}
