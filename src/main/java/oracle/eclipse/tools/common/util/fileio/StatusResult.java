/*
 * Wraps an Eclipse IStatus as an operation's outcome, built only through the static factories:
 * success() uses the shared OK status, failure() takes any status, and error()/warning() build one
 * from message text through the plugin. Callers then test severity with error(), warning() or
 * ok(), or call required() to turn an ERROR into a StatusException.
 */
package oracle.eclipse.tools.common.util.fileio;

import oracle.eclipse.tools.common.CommonToolsPlugin;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

/**
 * A result type to encapsulate results that may be success or failure with an
 * error status.
 */
public final class StatusResult {
	
	private final IStatus status;

	/**
	 * Rejecting null here means the severity checks below never dereference a null status.
	 */
	private StatusResult( final IStatus status ) {
		if( status == null ) {
			throw new IllegalArgumentException();
		}
		
		this.status = status;
	}
	
	public static StatusResult success() {
		return new StatusResult( Status.OK_STATUS );
	}

	public static StatusResult failure( final IStatus status ) {
		return new StatusResult( status );
	}

	public static StatusResult error( final String messageText ) {
		if( messageText == null ) {
			throw new IllegalArgumentException();
		}
		
		return failure( CommonToolsPlugin.createErrorStatus( messageText ) );
	}
	
	public static StatusResult warning( final String messageText ) {
		if( messageText == null ) {
			throw new IllegalArgumentException();
		}
		
		return failure( CommonToolsPlugin.createWarningStatus( messageText ) );
	}
	
	public IStatus status() {
		return this.status;
	}
	
	public boolean error() {
		if( this.status.getSeverity() == IStatus.ERROR ) {
			return true;
		}
		else {
			return false;
		}
	}

	public boolean warning() {
		if( this.status.getSeverity() == IStatus.WARNING ) {
			return true;
		}
		else {
			return false;
		}
	}
	
	/**
	 * A status with INFO or CANCEL severity makes ok(), error() and warning() all false.
	 */
	public boolean ok() {
		if( this.status.getSeverity() == IStatus.OK ) {
			return true;
		}
		else {
			return false;
		}		
	}
	
	/**
	 * Only ERROR throws; a WARNING result passes through silently.
	 */
	public void required() throws StatusException {
		if( this.status.getSeverity() == IStatus.ERROR ) {
			throw new StatusException( this.status );
		}
	}

}
