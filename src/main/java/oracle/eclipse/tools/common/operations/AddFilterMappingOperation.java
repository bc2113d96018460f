/*
 * Adds a filter mapping to a project's web deployment descriptor by delegating to WebXmlUpdater,
 * passing the filter name, class, servlet name and dispatcher list unchanged. The monitor has one
 * unit, handed to the updater as a submonitor, and it is finished in a finally block even when the
 * update throws.
 */
package oracle.eclipse.tools.common.operations;

import java.util.List;

import oracle.eclipse.tools.common.util.wtp.webxml.WebXmlUpdater;
import oracle.eclipse.tools.common.util.ProgressMonitorUtil;

import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.osgi.util.NLS;

public class AddFilterMappingOperation extends AbstractBasicOperation {
	private final IProject project;
	private final String filterName;
	private final String filterClass;
	private final String servletName;
	private final List<String> dispatchers;
	
	public AddFilterMappingOperation(IProject project, String filterName, String filterClass,String servletName, List<String> dispatchers) {
		super(NLS.bind(Strings.operationLabel, filterName));
		this.project = project;
		this.filterName = filterName;
		this.filterClass = filterClass;
		this.servletName= servletName;
		this.dispatchers=dispatchers;
	}

	@Override
	public IStatus execute(IProgressMonitor monitor, IAdaptable info) throws ExecutionException {
		ProgressMonitorUtil.beginTask(monitor, 1);
		try {
			WebXmlUpdater updater = new WebXmlUpdater(this.project,
					ProgressMonitorUtil.submon(monitor, 1));
			// Any exception from the updater propagates to the caller; OK_STATUS is reached only
			// when addFilterMapping returns normally.
			updater.addFilterMapping(this.filterName, this.filterClass,this.servletName,this.dispatchers);
		} finally {
			ProgressMonitorUtil.done(monitor);
		}
		return Status.OK_STATUS;
	}

	
	private static final class Strings extends NLS {
		public static String operationLabel;

		static {
			initializeMessages(AddFilterMappingOperation.class.getName(), Strings.class);
		}
	}
}
