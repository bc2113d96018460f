/*
 * Refreshes a project's resources from the file system to full depth, as one unit of monitor work.
 * The project's location on disk is mapped back to a workspace container, and a refresh runs only
 * when such a container is found. Failures are logged and returned as an ERROR status rather than
 * thrown.
 */
package oracle.eclipse.tools.common.operations;

import oracle.eclipse.tools.common.util.logging.LoggingService;
import oracle.eclipse.tools.common.util.ProgressMonitorUtil;

import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.osgi.util.NLS;

public class RefreshProjectOperation extends AbstractBasicOperation {
    private final IProject project;

    public RefreshProjectOperation(final IProject project) {
        super(NLS.bind(Strings.refreshProjectOperation, project.getName()));
        this.project = project;
    }

    public IStatus execute(final IProgressMonitor monitor, final IAdaptable info) throws ExecutionException {
        ProgressMonitorUtil.beginTask(monitor, 1);

        try {
            final IResource projectResource;
            final IPath projectLocation = project.getLocation();
            // The result is null when no workspace container maps to this location; then nothing
            // is refreshed and OK is still returned.
            projectResource = ResourcesPlugin.getWorkspace().getRoot().getContainerForLocation(projectLocation);

            if (projectResource != null) {
                projectResource.refreshLocal(IResource.DEPTH_INFINITE, ProgressMonitorUtil.submon(monitor, 1));
            }
        } catch (CoreException e) {
            // The message joins the project's workspace path with the exception's text, and the
            // same text is both logged and placed in the returned status.
            final String errorMessage = "Could not refresh project " + project.getFullPath() + ". " + e.getLocalizedMessage();
            LoggingService.logError("oracle.eclipse.tools.common", errorMessage);
            return new Status(IStatus.ERROR, "oracle.eclipse.tools.common", errorMessage);
        } finally {
            // Runs after the catch block's return as well, so the monitor is finished even on
            // failure.
            ProgressMonitorUtil.done(monitor);
        }

        return Status.OK_STATUS;
    }

    private static final class Strings extends NLS {
        public static String refreshProjectOperation;

        static {
            initializeMessages(RefreshProjectOperation.class.getName(), Strings.class);
        }
    }
}
