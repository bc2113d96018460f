package oracle.eclipse.tools.common.util.fileio;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IStatus;

/**
 * Thrown by StatusResult.required() for an error result; it carries that result's status.
 */
public final class StatusException extends CoreException {

	private static final long serialVersionUID = 1L;

	public StatusException( final IStatus status ) {
		super( status );
	}

}
