/*
 * Asks the workspace whether the given files may be edited, passing VALIDATE_PROMPT so the user
 * may be prompted, and returns the resulting status.
 */
package oracle.eclipse.tools.common.util;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IWorkspace;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.IStatus;

public final class ValidateEditUtil {
 
    private ValidateEditUtil() { }
 
    public static IStatus validateEdit( final IFile... files )
    {
        final IWorkspace ws = ResourcesPlugin.getWorkspace();
        return ws.validateEdit( files, IWorkspace.VALIDATE_PROMPT );
    }
}
