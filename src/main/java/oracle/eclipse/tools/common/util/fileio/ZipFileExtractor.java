package oracle.eclipse.tools.common.util.fileio;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;

/**
 * Utility class to extract files from a zip archive to a specified folder of a project. <br>
 * To start the extraction process invoke either the "extractAllFiles()" method or "extractAllFiles(boolean)" if
 * files that already exist on the destination folder should be overwritten
 */
public class ZipFileExtractor{

	private final static String ARCHIVE_FILE_SEPARATOR = "/"; //$NON-NLS-1$

	// the archive from which to extract the files
	private File _file;
	
	// the project into which the files are extracted
	private final IProject _project;
	
	// a filter to choose which files should be extracted
	private FileFilter _fileFilter = null;
	
	// the path to the parent folder to which the files are extracted
	private IPath _parentFolder;
	

	/**
	 * @param proj The project to which the files are extracted
	 * @param zipFileUri Uri to the zipped arcive of whose files will be extracted
	 * @throws IOException if the zip file to be extracted doesn't txist or it can't be read
	 */
	public ZipFileExtractor(final IProject proj, final URI zipFileUri) throws IOException {
		this(proj, zipFileUri, null);
	}

	/**
	 * @param proj The project to which the files are extracted
	 * @param zipFileUri Uri to the zipped arcive of whose files will be extracted
	 * @param parentFolder the parent folder under which to unzip
	 * @throws IOException if the zip file to be extracted doesn't txist or it can't be read
	 */
	public ZipFileExtractor(final IProject proj, final URI zipFileUri, IPath parentFolder) throws IOException {
		// These asserts are checked only when assertions are enabled.
		assert proj != null;
		assert zipFileUri != null;
		_project = proj;
		_file = new File(zipFileUri);
		// Checked once here; the archive is reopened on every extractAllFiles call, so it must
		// still be readable then.
		if(!_file.exists() || !_file.canRead()) {
			throw new IOException("Either the file " + zipFileUri + " doesn't exist, or it can't be read.");//$NON-NLS-1$ //$NON-NLS-2$
		}
		
		// Without a parent folder, entries are placed relative to the project's full path.
		_parentFolder = ( parentFolder != null ? parentFolder : _project.getFullPath() );
	}

	/**
	 * A filter can be set such that only files that are accepted by the filter
	 * are unzipped.
	 * 
	 * @param filter The filter to set
	 */
	public void setFileFilter(final FileFilter filter) {
		_fileFilter = filter;
	}

	/**
	 * Unzips all the files contained in the archive to the destination folder.
	 * 
	 * @throws IOException
	 * @throws CoreException if a folder or file can't be created in the project
	 */
	public void extractAllFiles() throws IOException, CoreException {
		extractAllFiles(false);
	}
	
	/**
	 * Unzips all the files contained in the archive to the destination folder. 
	 * @param override if true then files that already exist the the destination 
	 * folder are overwritten by the ones that have been extracted. If false, 
	 * only the ones that don't exist in the destination folder will be extracted.
	 * @throws IOException
	 * @throws CoreException if a folder or file can't be created in the project
	 */
	public void extractAllFiles(boolean override) throws IOException, CoreException {
		// The archive is closed even if a write fails; files already written before the failure
		// stay in place.
		try (ZipFile zipFile = new ZipFile(_file)) {
			Enumeration<? extends ZipEntry> e = zipFile.entries();
			while (e.hasMoreElements()) {
				ZipEntry zipEntry = e.nextElement();
				// Directory entries are skipped because writeFile creates each file's folders
				// itself.
				if (zipEntry.isDirectory()) {
					continue;
				}
				else if(_fileFilter == null || _fileFilter.accept(new File(zipEntry.getName()))) {
					writeFile(zipFile, zipEntry, override);
				}
			}
		}
	}

	private void writeFile(ZipFile zipFile, ZipEntry zipEntry, boolean override) throws CoreException, IOException {
		String fileEntryName = zipEntry.getName();
		IPath entryPath = new Path(fileEntryName);
		// An entry whose first segment is ".." is rejected before any folder is created for it.
		if(entryPath.segmentCount() > 0 && "..".equals(entryPath.segment(0))) { //$NON-NLS-1$
			throw new IOException("Entry is outside of the target folder: " + fileEntryName); //$NON-NLS-1$
		}
		// Folders are created even when the file itself is then skipped because it already exists.
		createFoldersForEntry(fileEntryName);
		IFile file = ResourcesPlugin.getWorkspace().getRoot().getFile(_parentFolder.append(fileEntryName));
		// Without override, existing files are left untouched and the entry is silently skipped.
		if(file.exists() && !override) {
			return;
		}
		
		try (InputStream inputStream = zipFile.getInputStream(zipEntry)) {
			if(file.exists()) {
				file.setContents(inputStream, true, false, null);
			}
			else {
				file.create(inputStream, true, null);
			}
		}
	}
	
	/**
	 * For "a/b/c.txt" the last "/" is at index 3, so the folder path is "a/b/", including the
	 * trailing separator.
	 */
	private void createFoldersForEntry(String fileEntryName) throws CoreException {
		String fileFolderPath=""; //$NON-NLS-1$
		int lastSeparator = fileEntryName.lastIndexOf(ARCHIVE_FILE_SEPARATOR);

		if(lastSeparator == -1){ // there is no folder for this file name. The file is created off the root of the project
			fileFolderPath = ""; //$NON-NLS-1$
		}
		else{
			fileFolderPath = fileEntryName.substring(0, lastSeparator+1);
		}
		IPath folderPath = _parentFolder.append(new Path(fileFolderPath));
		if(folderPath.segmentCount() > 1) { // a single segment is the project itself
			IFolder folder = ResourcesPlugin.getWorkspace().getRoot().getFolder(folderPath);
			FolderUtil.createFolder(_project, folder);
		}
	}

}
