/*
 * A CoreException that carries an error status: either the caller's own status, or one built from
 * a message with plugin id "oracle.eclipse.tools.common", code -1 and no cause.
 */
package oracle.eclipse.tools.common.util.ast;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

public class EditFailedException extends CoreException
{
	private static final long serialVersionUID = -9116781789036842051L;

	public EditFailedException( final String message )
	{
		super( new Status( IStatus.ERROR,
						   "oracle.eclipse.tools.common",
						   -1,
						   message,
						   null ) );
	}

	public EditFailedException( final IStatus status )
	{
		super( status );
	}
	
}
