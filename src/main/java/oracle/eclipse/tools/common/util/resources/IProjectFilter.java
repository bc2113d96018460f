package oracle.eclipse.tools.common.util.resources;

import org.eclipse.core.resources.IProject;

/**
 * A filter (acts as a pass through) for acting on projects.
 * Filters are useful for implementing different types of filtering validation.
 * Implementing classes should keep this class light weight, as it may be called
 * for many projects.
 */
public interface IProjectFilter
{
  /**
   * Takes in a project and applies some criteria against the project. 
   * If the project meets the designate criteria, returns true, otherwise
   * returns false.
   * 
   * @param project The current project.
   */
  public boolean check( IProject project );
}
