/*
 * Removes every default-render-kit-id entry whose text equals a given id from each application
 * element of a faces-config file, then saves the file, as one unit of monitor work. The edit is
 * opened for write before the try block. The finally block finishes the monitor and disposes the
 * edit on every path, including the failure where no edit or no faces-config root was found.
 */
package oracle.eclipse.tools.common.operations;

import java.util.Iterator;

import oracle.eclipse.tools.common.util.ProgressMonitorUtil;

import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.jst.jsf.facesconfig.emf.ApplicationType;
import org.eclipse.jst.jsf.facesconfig.emf.DefaultRenderKitIdType;
import org.eclipse.jst.jsf.facesconfig.util.FacesConfigArtifactEdit;
import org.eclipse.osgi.util.NLS;

public class RemoveDefaultRenderKitOperation extends AbstractBasicOperation {
    private final String defaultRenderKitId;
    private final IProject project;
    private final String facesConfigurationFilePath;

    public RemoveDefaultRenderKitOperation(final String defaultRenderKitId, final IProject project,
            final String facesConfigurationFilePath) {
        super(NLS.bind(Strings.operationLabel, defaultRenderKitId));
        this.defaultRenderKitId = defaultRenderKitId;
        this.project = project;
        this.facesConfigurationFilePath = facesConfigurationFilePath;
    }

    public IStatus execute(final IProgressMonitor monitor, final IAdaptable info) throws ExecutionException {
        ProgressMonitorUtil.beginTask(monitor, 1);
        // Opened outside the try block so that the finally block can test it for null and dispose
        // it.
        final FacesConfigArtifactEdit facesConfigArtifactEdit =
            FacesConfigArtifactEdit.getFacesConfigArtifactEditForWrite(this.project, this.facesConfigurationFilePath);

        try {
            // A missing edit or faces-config root aborts the operation before anything is changed
            // or saved; finally still disposes the edit.
            if (facesConfigArtifactEdit == null || facesConfigArtifactEdit.getFacesConfig() == null) {
                throw new IllegalArgumentException("FacesConfigArtifactEdit is expected to be non-null");
            }

            for (final ApplicationType application : facesConfigArtifactEdit.getFacesConfig().getApplication()) {
                // An explicit iterator is used so entries can be removed while the list is walked;
                // removing through the list inside a for-each loop would throw
                // ConcurrentModificationException.
                for (Iterator<DefaultRenderKitIdType> iter = application.getDefaultRenderKitId().iterator(); iter.hasNext();) {
                    DefaultRenderKitIdType defaultRenderKitIdType = iter.next();
                    // Matching uses String.equals, so it is exact and case-sensitive, and every
                    // match in every application element is removed, not only the first.
                    if (defaultRenderKitIdType.getTextContent().equals(this.defaultRenderKitId)) {
                        iter.remove();
                    }
                }
            }

            // The file is saved even when no entry matched.
            facesConfigArtifactEdit.save(ProgressMonitorUtil.submon(monitor, 1));
        } finally {
            ProgressMonitorUtil.done(monitor);

            if (facesConfigArtifactEdit != null) {
                facesConfigArtifactEdit.dispose();
                // Checked only when assertions are enabled.
                assert facesConfigArtifactEdit.isDisposed();
            }
        }

        return Status.OK_STATUS;
    }

    private static final class Strings extends NLS {
        public static String operationLabel;

        static {
            initializeMessages(RemoveDefaultRenderKitOperation.class.getName(), Strings.class);
        }
    }
}
