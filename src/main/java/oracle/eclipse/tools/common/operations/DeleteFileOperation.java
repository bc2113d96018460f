/*
 * Deletes one workspace file when executed, addressed either directly or by a path relative to a
 * project. Unless enabled is passed as true the operation starts deselected, so a compound run
 * executes it only after it is selected.
 */
package oracle.eclipse.tools.common.operations;

import oracle.eclipse.tools.common.util.ProgressMonitorUtil;

import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.osgi.util.NLS;

/**
 * 
 * <p>
 * Deletes the specified {@link IFile} when executed. There are different
 * constructors available to configure i.e. based on either the specified file
 * object or on the relative path of that file to be deleted.
 * </p>
 * 
 *
  */
public class DeleteFileOperation extends AbstractBasicOperation {

	private final IFile file;

	public DeleteFileOperation(IProject project, String fileToDeleteInProject) {
		this(project, fileToDeleteInProject, false);
	}
	
	public DeleteFileOperation(IProject project, String fileToDeleteInProject, boolean enabled) {
		// The path is resolved against the project with getFile; the label later shows it as the
		// project-relative portable path.
		this(project.getFile(fileToDeleteInProject), enabled);
	}
	
	public DeleteFileOperation(IFile file) {
		this(file, false);
	}
	
	public DeleteFileOperation(IFile file, boolean enabled) {
		super(NLS.bind(Strings.deleteFileOperationLabel, file.getProjectRelativePath().toPortableString()));
		this.file = file;
		setSelected(enabled);
	}

	@Override
	public IStatus execute(IProgressMonitor monitor, IAdaptable info) throws ExecutionException {
		ProgressMonitorUtil.beginTask(monitor, 1);
		try {
			// With force false a file out of sync with the file system is not deleted; the
			// resulting CoreException becomes an ExecutionException naming the file.
			this.file.delete(false, ProgressMonitorUtil.submon(monitor, 1));
		} catch (CoreException e) {
			throw new ExecutionException("Could not delete file " + this.file.getName(), e);
		} finally {
			ProgressMonitorUtil.done(monitor);
		}
		return Status.OK_STATUS;
	}
	
	private static final class Strings extends NLS {
		public static String deleteFileOperationLabel;

		static {
			initializeMessages(DeleteFileOperation.class.getName(), Strings.class);
		}
	}

}
