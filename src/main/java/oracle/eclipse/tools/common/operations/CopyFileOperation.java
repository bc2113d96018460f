/*
 * Copies one file out of a plugin bundle into a workspace container; e.g. bundle path
 * templates/a.xml with target path WEB-INF becomes WEB-INF/a.xml in that container. The
 * constructor fixes the target file and labels the operation as create or overwrite, preselecting
 * it only when the target is not yet accessible. execute deletes an existing file when overwrite
 * was requested, creates missing folders, and writes the bundle resource as the new file.
 */
package oracle.eclipse.tools.common.operations;

import java.io.IOException;

import oracle.eclipse.tools.common.util.ProgressMonitorUtil;

import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.FileLocator;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Plugin;
import org.eclipse.core.runtime.Status;
import org.eclipse.osgi.util.NLS;
import org.osgi.framework.Bundle;

/**
 * 
 * 
 * <p>
 * Copies the specified file
 * </p>
 * 
 *
 */
public class CopyFileOperation extends AbstractBasicOperation {

	private final Bundle sourceBundle;

	private final IPath sourceFilePathInBundle;

	private final IContainer targetProject;

	private final IPath pathInTargetProject;

	private final boolean overwrite;

	private final IPath targetFileName;

	private final IFile targetFile;

	public CopyFileOperation(Plugin sourcePlugin, String sourceFilePathInBundle, IContainer targetProject,
			String pathInTargetProject, boolean overwrite) throws CoreException {
		// The label will be set later for overwrite or create-decision below.
		super("");
		// Checked first because the target file name is taken from the last segment of this path.
		if (sourceFilePathInBundle == null) {
			throw new IllegalArgumentException("CopyFilesOperation expects a non-null source-file path in the source-bundle.");
		}
		this.sourceBundle = sourcePlugin.getBundle();
		this.sourceFilePathInBundle = new Path(sourceFilePathInBundle);
		this.targetProject = targetProject;
		// A null target path places the file directly in the container.
		this.pathInTargetProject = new Path((pathInTargetProject == null ? "" : pathInTargetProject));
		this.overwrite = overwrite;
		this.targetFileName = new Path(this.sourceFilePathInBundle.lastSegment());
		this.targetFile = this.targetProject.getFile(this.pathInTargetProject.append(this.targetFileName));

		// Check for existing file at target. If found - propose overwrite; if
		// not propose create.
		if (this.targetFile.isAccessible()) {
			setLabel(NLS.bind(Strings.overwriteFileLabel, this.targetFileName, pathInTargetProject));
			// An existing target starts deselected, so a compound run skips it unless it is
			// selected; a missing one starts selected.
			setSelected(false);
		} else {
			setLabel(NLS.bind(Strings.createFileLabel, this.targetFileName, pathInTargetProject));
			setSelected(true);
		}
	}

	@Override
	public IStatus execute(IProgressMonitor monitor, IAdaptable info) throws ExecutionException {
		// Two units: one for the delete, the folder creation or a plain worked step, and one for
		// writing the file.
		ProgressMonitorUtil.beginTask(monitor, 2);
		try {
			IContainer targetFolder = this.targetFile.getParent();
			try {
				// Overwrite?
				if (this.targetFile.exists()) {
					// Do not overwrite?
					if (this.overwrite == false) {
						// Returning here still runs the finally block, so the monitor is finished
						// even though nothing was written.
						return Status.OK_STATUS;
					} else {
						this.targetFile.delete(false, ProgressMonitorUtil.submon(monitor, 1));
					}
				}
				// If folder doesn't exist- create it
				else if (!targetFolder.exists()) {
					// Reached only when the target file does not exist; after a delete the parent
					// already exists, so no folder check is needed there.
					targetFolder = makeFolders(this.targetProject, this.pathInTargetProject,
							ProgressMonitorUtil.submon(monitor, 1));
				} else {
					ProgressMonitorUtil.worked(monitor, 1);
				}
				// Copy the file
				this.targetFile.create(FileLocator.openStream(this.sourceBundle, this.sourceFilePathInBundle, false),
						false, ProgressMonitorUtil.submon(monitor, 1));
			} catch (CoreException e) {
				// Both failure kinds, a workspace error or an unreadable bundle resource, become
				// an ExecutionException naming the file and the target folder.
				throw new ExecutionException("Failed to create file " + this.targetFileName + " in " + targetFolder, e);
			} catch (IOException e) {
				throw new ExecutionException("Failed to create file " + this.targetFileName + " in " + targetFolder, e);
			}
		} finally {
			ProgressMonitorUtil.done(monitor);
		}
		return Status.OK_STATUS;
	}

	/**
	 * Creates path under root one segment at a time: e.g. for a/b it creates a when not accessible
	 * using one unit, then recurses into a with path b and the remaining unit, stopping when no
	 * segments are left.
	 */
	private static IFolder makeFolders(IContainer root, IPath path, IProgressMonitor monitor) throws CoreException {
		int segmentCount = path.segmentCount();
		ProgressMonitorUtil.beginTask(monitor, segmentCount);
		try {
			if (segmentCount == 0) {
				return root.getFolder(path);
			}

			IFolder currentFolder = root.getFolder(new Path(path.segment(0)));
			if (!currentFolder.isAccessible()) {
				currentFolder.create(0, true, ProgressMonitorUtil.submon(monitor, 1));
			}
			return makeFolders(currentFolder, path.removeFirstSegments(1), ProgressMonitorUtil.submon(monitor,
					(segmentCount - 1)));
		} finally {
			ProgressMonitorUtil.done(monitor);
		}
	}

	private static final class Strings extends NLS {
		public static String overwriteFileLabel;
		public static String createFileLabel;

		static {
			initializeMessages(CopyFileOperation.class.getName(), Strings.class);
		}
	}
}
