/*
 * Closes the class loaders above the one that loaded the concrete subclass, walking up through
 * parents. Each ClosableClassLoader and JarClassLoader met is closed; a MultiParentClassLoader
 * branches into every parent, and a shared visited set ends repeat visits.
 */
package oracle.eclipse.tools.common.util.classloader;

import java.util.HashSet;
import java.util.Set;

public abstract class CloseableRuntime
{
  public void close()
  {
    closeClassLoader(getClass().getClassLoader(), new HashSet<ClassLoader>());
  }
  private static void closeClassLoader(ClassLoader classLoader, Set<ClassLoader> cyclicCheck)
  {
    if(classLoader == null) return;
    // A loader reachable through several multi-parent branches is closed once.
    if (cyclicCheck.contains(classLoader)) return;
    cyclicCheck.add(classLoader);
    
    if(classLoader instanceof ClosableClassLoader)
    {
      ((ClosableClassLoader)classLoader).close();
      closeClassLoader(classLoader.getParent(),cyclicCheck);
    }
    else if (classLoader instanceof JarClassLoader)
    {
      ((JarClassLoader)classLoader).close();
      closeClassLoader(classLoader.getParent(),cyclicCheck);
    }
    else if(classLoader instanceof MultiParentClassLoader)
    {
      ClassLoader[] parents = ((MultiParentClassLoader)classLoader).getAllParents();
      for (ClassLoader parent : parents)
      {
        closeClassLoader(parent, cyclicCheck);
      }
    }
    else
    {
      // Other loaders stay open, but the walk continues above them.
      closeClassLoader(classLoader.getParent(),cyclicCheck);
    }
  }
}
