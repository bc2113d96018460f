/*
 * Removes a context parameter from a project's web.xml through WebXmlUpdater, as one unit of
 * monitor work. The name and value given to the constructor are passed on unchanged, and how they
 * are matched against entries is left to the updater. The monitor is finished even when the
 * updater throws, and OK is returned whenever no exception escapes.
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

public class RemoveContextParamOperation extends AbstractBasicOperation {
    private final IProject project;
    private final String contextParamName;
    private final String contextParamValue;

    public RemoveContextParamOperation(final IProject project, final String contextParamName, final String contextParamValue) {
        super(NLS.bind(Strings.operationLabel, contextParamName));
        this.project = project;
        this.contextParamName = contextParamName;
        this.contextParamValue = contextParamValue;
    }

    public IStatus execute(final IProgressMonitor monitor, final IAdaptable info) throws ExecutionException {
        ProgressMonitorUtil.beginTask(monitor, 1);

        try {
            // The updater gets a submonitor for the single unit begun above, so its progress fills
            // the whole task.
            final WebXmlUpdater updater = new WebXmlUpdater(this.project, ProgressMonitorUtil.submon(monitor, 1));
            updater.removeContextParam(this.contextParamName, this.contextParamValue);
        } finally {
            ProgressMonitorUtil.done(monitor);
        }

        return Status.OK_STATUS;
    }

    private static final class Strings extends NLS {
        public static String operationLabel;

        static {
            initializeMessages(RemoveContextParamOperation.class.getName(), Strings.class);
        }
    }
}
