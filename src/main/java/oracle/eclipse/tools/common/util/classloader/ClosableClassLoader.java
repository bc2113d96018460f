package oracle.eclipse.tools.common.util.classloader;

import java.net.URL;
import java.net.URLClassLoader;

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
   * Opening and closing act on the parent JarClassLoader only, not on this loader's own URLs.
   */
  public void open()
  {
    parent.open();
  }
  public void close()
  {
    parent.close();
  }
}
