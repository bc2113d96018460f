/*
 * Adds a listener class to a project's web deployment descriptor by handing it to WebXmlUpdater,
 * which receives the monitor's single unit as a submonitor. The monitor is finished in a finally
 * block, and OK is returned only when the update returns normally.
 */
package oracle.eclipse.tools.common.operations;

import oracle.eclipse.tools.common.util.wtp.webxml.WebXmlUpdater;
import oracle.eclipse.tools.common.util.ProgressMonitorUtil;

import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.osgi.util.NLS;

public class AddListenerOperation extends AbstractBasicOperation {
	private final IProject project;
	private final String listenerClass;
	
	public AddListenerOperation(IProject project, String listenerClass) {
		// The label binds the listener class name into the localized operationLabel message.
		super(NLS.bind(Strings.operationLabel, listenerClass));
		this.project = project;
		this.listenerClass = listenerClass;
	}

	@Override
	public IStatus execute(IProgressMonitor monitor, IAdaptable info) throws ExecutionException {
		ProgressMonitorUtil.beginTask(monitor, 1);
		try {
			WebXmlUpdater updater = new WebXmlUpdater(this.project,
					ProgressMonitorUtil.submon(monitor, 1));
			updater.addListener(this.listenerClass);
		} finally {
			ProgressMonitorUtil.done(monitor);
		}
		return Status.OK_STATUS;
	}

	
	private static final class Strings extends NLS {
		public static String operationLabel;

		static {
			initializeMessages(AddListenerOperation.class.getName(), Strings.class);
		}
	}
}
