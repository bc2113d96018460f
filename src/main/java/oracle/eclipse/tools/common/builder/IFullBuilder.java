package oracle.eclipse.tools.common.builder;

import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IResourceVisitor;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;

/** 
 * interface for build actions that will inspect every resource.
 */
public interface IFullBuilder extends IBuildHelper, IResourceVisitor
{
	/** notification that traversal is about to take place.
	 * @param monitor
	 * @throws CoreException
	 */
	void preTraversal (IProgressMonitor monitor) throws CoreException;
	
	/**
	 * Returning true makes the traversal also visit this resource's members, while false skips
	 * them.
	 */
	boolean visit (IResource resource) throws CoreException;
	
	/** notification that traversal is finished.
	 * 
	 * @throws CoreException
	 */
	void postTraversal () throws CoreException;
	
}
