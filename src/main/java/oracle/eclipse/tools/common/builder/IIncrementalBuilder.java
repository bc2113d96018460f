package oracle.eclipse.tools.common.builder;

import org.eclipse.core.resources.IResourceDelta;
import org.eclipse.core.resources.IResourceDeltaVisitor;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;

/** 
 * interface for build actions that will inspect changed resources.
 */
public interface IIncrementalBuilder extends IBuildHelper, IResourceDeltaVisitor
{
	/** notification that traversal is about to take place.
	 * @param monitor
	 * @throws CoreException
	 */
	void preTraversal (IProgressMonitor monitor) throws CoreException;
	
	/**
	 * Returning true makes the traversal continue into this delta's child deltas, while false
	 * skips them.
	 */
	boolean visit (IResourceDelta delta) throws CoreException;
	
	/** notification that traversal is finished.
	 * 
	 * @throws CoreException
	 */
	void postTraversal () throws CoreException;
	
}
