/*
 * Static helpers that build ERROR statuses and CoreExceptions tagged with PLUGIN_ID, and pass
 * exceptions to LoggingService under the same id.
 */
package oracle.eclipse.tools.common.wtp.core.internal;

import oracle.eclipse.tools.common.util.logging.LoggingService;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

/**
 * The WTP Helpers plugin
 **/
public final class CommonWtpExtensionsPlugin {

	public static final String PLUGIN_ID = "oracle.eclipse.tools.common.wtp.core"; //$NON-NLS-1$

	// helper methods for creating exceptions
	public static IStatus createErrorStatus(String msg)
	{
		return createErrorStatus(msg, null);
	}
	public static IStatus createErrorStatus(String msg, Exception e)
	{
		// The status code is fixed at 0, and a null exception leaves the status without a cause.
		return new Status(IStatus.ERROR, PLUGIN_ID, 0, msg, e);
	}
	public static CoreException createCoreException(String msg)
	{
		return createCoreException(msg, null);
	}
	public static CoreException createCoreException(String msg, Exception e)
	{
		// The exception's status carries both the message and the cause.
		return new CoreException(createErrorStatus(msg,e));
	}
	
	public static void logException(Exception e)
	{
		LoggingService.logException(PLUGIN_ID, e);
	}
}
