/*
 * Static helpers keyed by PLUGIN_ID. They look up the OSGi bundle with that id, open its
 * instance-scope preference node, build ERROR statuses and CoreExceptions carrying the id, and log
 * through LoggingService. AbstractExportOperation and ExportExtensionManager use it for logging
 * and error statuses.
 */
package oracle.eclipse.tools.common.wtp.java.core.internal;

import oracle.eclipse.tools.common.util.logging.LoggingService;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.preferences.IEclipsePreferences;
import org.eclipse.core.runtime.preferences.InstanceScope;
import org.osgi.framework.Bundle;

/**
 * The WTP Helpers plugin
 **/
public final class CommonWtpJavaExtensionsPlugin {

	public static final String PLUGIN_ID = "oracle.eclipse.tools.common"; //$NON-NLS-1$

	public static Bundle getBundle() {
		// Platform.getBundle returns null when no bundle with this id is installed.
		return Platform.getBundle(PLUGIN_ID);
	}
	
	public static IEclipsePreferences getWorkspacePreferences() {
		InstanceScope prefs = new InstanceScope();
		// Instance-scope preferences hold values for the current workspace.
		return prefs.getNode(PLUGIN_ID);		
	}
	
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
		return new CoreException(createErrorStatus(msg,e));
	}
	
	public static void logException(Exception e)
	{
		LoggingService.logException(PLUGIN_ID, e);
	}

	public static void logError(String msg)
	{
		// Logs a message with no exception attached.
		LoggingService.logError(PLUGIN_ID, msg);
	}
}
