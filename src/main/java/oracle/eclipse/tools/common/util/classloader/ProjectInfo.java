/*
 * Records a Java project's classpath files, each with its last-modified time, together with a
 * weakly held parent loader. Two records compare equal only when they list the same files with the
 * same times and equal parents. A jar that is touched or added therefore makes a new record
 * unequal to an older one.
 */
package oracle.eclipse.tools.common.util.classloader;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import oracle.eclipse.tools.common.util.jdt.ClasspathUtil;

import org.eclipse.core.runtime.IPath;
import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.jdt.core.JavaModelException;

/** This class encapsulates project information */
public class ProjectInfo {
  /**
   * Last-modified time -- stored in
   * {@link Long} format -- of jar files in the class path.
   */
  private Map<File, Long> jarLastModified = new HashMap<>();
  
  /** Parent class loader, weakly referenced. */
  private WeakReference<ClassLoader> parent;

  /**
   * Constructor.
   * 
   * @param project
   *          {@link IJavaProject} whose information is managed.
   */
  public ProjectInfo(IJavaProject project, ClassLoader parent) throws JavaModelException {
    this(project, parent, null);
  }
  /**
   * Keeps only existing regular files that pass the filter. Directories and missing paths fail
   * isFile, and a null filter accepts every file.
   */
  public ProjectInfo(IJavaProject project, ClassLoader parent, JarFilter filter) throws JavaModelException {
    List<IPath> cp = ClasspathUtil.createClasspath(project);
    for (IPath path : cp) {
      File f = path.toFile();
      if (f.isFile() && (filter == null || filter.test(f))) {
        jarLastModified.put(f, f.lastModified());
      }
    }
    // Held weakly so this record does not keep the parent loader reachable.
    this.parent = new WeakReference<>(parent);
  }

  @Override
  public boolean equals(Object other) {
    if (other instanceof ProjectInfo) {
      ProjectInfo pj = (ProjectInfo) other;
      ClassLoader parentCL = parent.get(), otherParentCL = pj.parent.get();
      // Unequal when exactly one parent has been collected; when both are gone, only the files and
      // times decide.
      if ((parentCL == null) ^ (otherParentCL == null)) {
        return false;
      }
      else if (parentCL != null && !parentCL.equals(otherParentCL)) {
        return false;
      }
      if (jarLastModified.size() != pj.jarLastModified.size()) {
        return false;
      }
      for (Map.Entry<File, Long> entry : jarLastModified.entrySet()) {
        File key = entry.getKey();
        Long pjValue = pj.jarLastModified.get(key);
        if (pjValue == null || !pjValue.equals(entry.getValue())) {
          return false;
        }
      }
      return true;
    }
    return false;
  }


  @Override
  public int hashCode() {
    // Summing over the entries makes the hash independent of map order, matching the order-free
    // equality.
    int hash = 0;
    for (Map.Entry<File, Long> entry : jarLastModified.entrySet()) {
      hash += entry.getKey().hashCode();
      hash += entry.getValue().hashCode();
    }
    ClassLoader parentCL = parent.get();
    if (parentCL != null) {
      hash += parentCL.hashCode();
    }
    return hash;
  }
  public Set<File> getJarFiles() {
    return jarLastModified.keySet();
  }
  
  public static interface JarFilter {
    boolean test(File f);
  }
}
