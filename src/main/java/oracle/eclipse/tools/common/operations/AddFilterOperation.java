/*
 * Registers a filter, given by name and implementing class, in a project's web deployment
 * descriptor through WebXmlUpdater. execute gives the updater the monitor's only unit as a
 * submonitor, and the finally block finishes the monitor whether or not the update throws.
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

public class AddFilterOperation extends AbstractBasicOperation {
	private final IProject project;
	private final String filterName;
	private final String filterClass;
	
	public AddFilterOperation(IProject project, String filterName, String filterClass) {
		// The filter name is bound into the localized operationLabel message to form the label
		// shown for this operation.
		super(NLS.bind(Strings.operationLabel, filterName));
		this.project = project;
		this.filterName = filterName;
		this.filterClass = filterClass;
	}

	@Override
	public IStatus execute(IProgressMonitor monitor, IAdaptable info) throws ExecutionException {
		ProgressMonitorUtil.beginTask(monitor, 1);
		try {
			WebXmlUpdater updater = new WebXmlUpdater(this.project,
					ProgressMonitorUtil.submon(monitor, 1));
			updater.addFilter(this.filterName, this.filterClass);
		} finally {
			ProgressMonitorUtil.done(monitor);
		}
		return Status.OK_STATUS;
	}

	
	private static final class Strings extends NLS {
		public static String operationLabel;

		static {
			initializeMessages(AddFilterOperation.class.getName(), Strings.class);
		}
	}
}
