/*
 * Static helpers for this bundle: they build ERROR statuses tagged with PLUGIN_ID, wrap them in
 * core exceptions, and write statuses to the bundle's platform log. Every create and log method
 * funnels into createErrorStatus(String, Throwable) and log(IStatus), so plugin id and severity
 * are set in one place.
 */
package oracle.eclipse.tools.common.internal;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.ILog;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Status;
import org.osgi.framework.Bundle;

public final class OracleCommonToolsPlugin {

	public static final String PLUGIN_ID = "oracle.eclipse.tools.common";

	private static final Bundle bundle = Platform.getBundle(PLUGIN_ID);

	private static final ILog platformLog;

	static {
		// Static initializers run in textual order, so bundle is already assigned when the log is
		// looked up here, once per class load.
		platformLog = Platform.getLog(bundle);
	}

	public static Bundle getBundle() {
		return bundle;
	}

	public static void log(Exception e) {
		// Concatenation turns a null message into the text null, so the logged status always
		// carries some message.
		String message = "" + e.getMessage();
		log(createErrorStatus(message, e));
	}

	public static void log(IStatus status) {
		platformLog.log(status);
	}

	public static void logError(String msg) {
		log(createErrorStatus(msg));
	}

	/**
	 * creates new status error for given message
	 */
	public static IStatus createErrorStatus(String msg) {
		return createErrorStatus(msg, null);
	}

	/**
	 * creates new status error for given exception, using its message
	 */
	public static IStatus createErrorStatus(Throwable e) {
		return createErrorStatus(null, e);
	}

	public static IStatus createErrorStatus(String msg, Throwable e) {
		// An explicit msg wins even when it is empty; only a null msg falls back to the
		// throwable's message.
		if (msg == null && e != null) {
			msg = e.getMessage();
		}
		return new Status(IStatus.ERROR, PLUGIN_ID, 0, msg, e);
	}
	
	public static CoreException createCoreException(String msg) {
		return createCoreException(msg, null);
	}
	
	public static CoreException createCoreException(String msg, Throwable e) {
		return new CoreException(createErrorStatus(msg, e));
	}
}
