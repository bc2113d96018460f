/*
 * Removes a named servlet from a project's web.xml through WebXmlUpdater, as one unit of monitor
 * work. The updater gets a submonitor for that unit. The monitor is finished even if the removal
 * throws, and OK is returned whenever no exception escapes.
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

public class RemoveServletOperation extends AbstractBasicOperation {
    private final IProject project;
    private final String servletName;

    public RemoveServletOperation(final IProject project, final String servletName) {
        super(NLS.bind(Strings.operationLabel, servletName));
        this.project = project;
        this.servletName = servletName;
    }

    public IStatus execute(final IProgressMonitor monitor, final IAdaptable info) throws ExecutionException {
        ProgressMonitorUtil.beginTask(monitor, 1);

        try {
            final WebXmlUpdater updater = new WebXmlUpdater(this.project, ProgressMonitorUtil.submon(monitor, 1));
            // What happens when no servlet has this name is decided by the updater.
            updater.removeServlet(this.servletName);
        } finally {
            // Runs before any exception from the updater propagates to the caller.
            ProgressMonitorUtil.done(monitor);
        }

        return Status.OK_STATUS;
    }

    private static final class Strings extends NLS {
        public static String operationLabel;

        static {
            initializeMessages(RemoveServletOperation.class.getName(), Strings.class);
        }
    }
}
