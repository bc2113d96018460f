/*
 * Adds a clean step, taking a progress monitor, to the build-helper contract for start messages.
 */
package oracle.eclipse.tools.common.builder;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;

/** 
 * interface for cleaning projects
 */
public interface ICleaner extends IBuildHelper
{
	void clean (IProgressMonitor monitor) throws CoreException;
}
