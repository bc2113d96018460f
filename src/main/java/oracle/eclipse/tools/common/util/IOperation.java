/*
 * Callback for one piece of work that runs against an Eclipse progress monitor.
 */
package oracle.eclipse.tools.common.util;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;

public interface IOperation
{
    void execute(IProgressMonitor monitor) throws CoreException, InterruptedException;
}
