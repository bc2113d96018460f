/*
 * Writes a default render kit id into a project's faces configuration. execute opens the
 * configuration model for writing and builds a new default-render-kit-id element holding the id.
 * It attaches that element to a newly created application element when none exists, or else to the
 * first application, provided no application already carries the same id. The model is then saved,
 * and a finally block disposes the edit and finishes the monitor whether or not any step threw.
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
import org.eclipse.emf.common.util.EList;
import org.eclipse.jst.jsf.facesconfig.emf.ApplicationType;
import org.eclipse.jst.jsf.facesconfig.emf.DefaultRenderKitIdType;
import org.eclipse.jst.jsf.facesconfig.emf.FacesConfigFactory;
import org.eclipse.jst.jsf.facesconfig.emf.FacesConfigPackage;
import org.eclipse.jst.jsf.facesconfig.util.FacesConfigArtifactEdit;
import org.eclipse.osgi.util.NLS;

/**
 * 
 * <p>
 * Adds the default render kit id specified in {@link #defaultRenderKitId} to
 * the faces configuration file of the specified {@link #project}
 * </p>
 * 
 */
public class AddDefaultRenderKitOperation extends AbstractBasicOperation {

	/**
	 * Text placed inside the new element and bound into the operation label.
	 */
	private final String defaultRenderKitId;
	private IProject project;
	private String facesConfigurationFilePath;

	public AddDefaultRenderKitOperation(String defaultRenderKitId, IProject project, String facesConfigurationFilePath) {
		super(NLS.bind(Strings.operationLabel, defaultRenderKitId));
		this.defaultRenderKitId = defaultRenderKitId;
		this.project = project;
		this.facesConfigurationFilePath = facesConfigurationFilePath;
	}

	@Override
	public IStatus execute(IProgressMonitor monitor, IAdaptable info) throws ExecutionException {
		ProgressMonitorUtil.beginTask(monitor, 1);
		FacesConfigArtifactEdit facesConfigArtifactEdit = FacesConfigArtifactEdit.getFacesConfigArtifactEditForWrite(
				this.project, this.facesConfigurationFilePath);

		try {
			// Thrown inside the try so that the finally block still disposes an edit that opened
			// but has no configuration model.
			if (facesConfigArtifactEdit == null || facesConfigArtifactEdit.getFacesConfig() == null)
				throw new IllegalArgumentException("FacesConfigArtifactEdit is expected to be non-null");

			FacesConfigPackage facesConfigPackage;
			FacesConfigFactory facesConfigFactory;
			facesConfigPackage = FacesConfigPackage.eINSTANCE;
			facesConfigFactory = facesConfigPackage.getFacesConfigFactory();
			// Create the tag
			DefaultRenderKitIdType renderKitTag;
			renderKitTag = facesConfigFactory.createDefaultRenderKitIdType();
			renderKitTag.setTextContent(this.defaultRenderKitId);

			// Try to get the application type
			EList<?> applicationList = facesConfigArtifactEdit.getFacesConfig().getApplication();
			if (applicationList.size() == 0) {
				ApplicationType application = facesConfigFactory.createApplicationType();
				application.getDefaultRenderKitId().add(renderKitTag);
				facesConfigArtifactEdit.getFacesConfig().getApplication().add(application);
			}
			// Application already exists
			// Check for duplicate
			else if (!existsRenderKitId(renderKitTag.getTextContent(), applicationList)) {
				// The new id only ever goes to the first application; e.g. with two applications
				// where the second already lists the same id, existsRenderKitId returns true and
				// nothing is added.
				ApplicationType application = (ApplicationType) applicationList.get(0);
				application.getDefaultRenderKitId().add(renderKitTag);
			}
			// Saving happens on every normal path, including the duplicate case where nothing
			// changed, and uses the monitor's single unit.
			facesConfigArtifactEdit.save(ProgressMonitorUtil.submon(monitor, 1));
		}
		finally {
			ProgressMonitorUtil.done(monitor);
			if (facesConfigArtifactEdit != null) {
				facesConfigArtifactEdit.dispose();
				assert facesConfigArtifactEdit.isDisposed();
			}
		}
		return Status.OK_STATUS;
	}

	/**
	 * Scans the default-render-kit-id entries of every application, not just the first, and
	 * compares text exactly with equals, so ids that differ in case or whitespace count as
	 * distinct.
	 */
	private boolean existsRenderKitId(String renderKitId, EList<?> applicationList) {
		for (Iterator applicationIterator = applicationList.iterator(); applicationIterator.hasNext();) {
			ApplicationType applicationObject = (ApplicationType) applicationIterator.next();
			for (Iterator renderKitIterator = applicationObject.getDefaultRenderKitId().iterator(); renderKitIterator
					.hasNext();) {
				DefaultRenderKitIdType defaultRenderKit = (DefaultRenderKitIdType) renderKitIterator.next();
				if (defaultRenderKit.getTextContent().equals(renderKitId)) {
					return true;
				}
			}
		}
		return false;
	}
	
	/**
	 * NLS fills the public static String fields from the message properties named after the outer
	 * class.
	 */
	private static final class Strings extends NLS {
		public static String operationLabel;

		static {
			initializeMessages(AddDefaultRenderKitOperation.class.getName(), Strings.class);
		}
	}
}
