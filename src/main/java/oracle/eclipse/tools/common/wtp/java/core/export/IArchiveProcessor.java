/*
 * Declares copy operations over projects, project-relative paths or plain locations, each
 * returning a status, plus a lookup of a temporary location for a project.
 */
package oracle.eclipse.tools.common.wtp.java.core.export;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.IStatus;

public interface IArchiveProcessor {
	public abstract IStatus copy(IProject sourceProject, String sourceRelativeLocation, String destinationPath);

	public abstract IStatus copy(IProject project, String relativeDestinationPath, IProject srcProject, String srcPath);

	public abstract IStatus copy(IProject project, String relativeDestinationPath);

	public abstract String getTempLocationFor(IProject project);
	
	public abstract IStatus copy( String sourceLocation, String relativeDestination);

}
