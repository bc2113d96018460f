package oracle.eclipse.tools.common.util.fileio;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipError;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import oracle.eclipse.tools.common.CommonToolsPlugin;

import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.SubProgressMonitor;
import org.eclipse.osgi.util.NLS;

/**
 * Miscellaneous helper methods for dealing with zip files.
 */
public final class ZipUtil {
	private ZipUtil() {
	}

	/**
	 * Zips up a directory into a zip file.
	 * 
	 * @param dir
	 *            the directory is contents are zipped up
	 * @param target
	 *            the file into which the zip content is zipped
	 * @throws IOException
	 */
	public static void zip( final File dir, final File target ) throws IOException {
		// A stale target is removed first so the new archive starts empty.
		if( target.exists() ) {
			FileUtil.delete( target );
		}
		
		try( ZipOutputStream zip = new ZipOutputStream( new FileOutputStream( target ) ) ) {
			zipDir( target, zip, dir, "" ); //$NON-NLS-1$
		}
	}

	private static void zipDir( final File target,
								final ZipOutputStream zip,
								File dir,
								String path ) throws IOException {
		// get a listing of the directory content
		File[] files = dir.listFiles();

		// loop through dir listing
		for( File f : files ) {
			// Entry names always use "/" whatever the platform separator is, e.g. "sub/file.txt".
			// Directories get no entries of their own, so empty directories are not kept.
			String cpath = path + f.getName();
			if( f.isDirectory() ) {
				zipDir( target, zip, f, cpath + "/" ); //$NON-NLS-1$
			}
			else {
				// add file to zip
				zipFile( target, zip, f, cpath );
			}
		}
	}

	private static void zipFile( final File target, final ZipOutputStream zip, File file, String path )
		throws IOException {
		// Skips the target itself when it lies inside the zipped directory, so the archive never
		// contains itself.
		if( ! file.equals( target ) ) {
			ZipEntry ze = new ZipEntry( path );

			// zip timestamps are stored in 2-second steps
			ze.setTime( file.lastModified() + 1999 );

			ze.setMethod( ZipEntry.DEFLATED );
			zip.putNextEntry( ze );

			try(FileInputStream in = new FileInputStream( file )) {
				int bufsize = 8192;

				long flength = file.length();

				// nothing to copy for empty files
				if( flength == 0 ) {
					// The entry was already added above, so an empty file still appears in the
					// archive with no content.
					return;
				}

				// files larger the 8K are read in chunks
				if( flength < bufsize ) {
					// Small files get an exact-size buffer, e.g. a 100-byte file uses a 100-byte
					// buffer instead of 8192.
					bufsize = (int) flength;
				}

				byte[] buffer = new byte[bufsize];
				int count = in.read( buffer );

				// write content of file to zip stream
				while( count != -1 ) {
					zip.write( buffer, 0, count );
					count = in.read( buffer );
				}
			}
		}
	}

	/**
	 * Unzips the specified zip file to directory <i>destdir</i>
	 */
	public static void unzip( File file, File destdir ) throws IOException {
		unzip( file, destdir, new NullProgressMonitor() );
	}

	/**
	 * Unzips the specified zip file to directory <i>destdir</i>
	 */
	public static void unzip( File file, File destdir, IProgressMonitor monitor ) throws IOException {
		try( ZipFile zip = open( file ) ) {
			Enumeration<?> entries = zip.entries();
			int totalWork = zip.size();
			monitor.beginTask( Resources.progressUnzipping, totalWork );

			while( entries.hasMoreElements() ) {
				ZipEntry entry = (ZipEntry) entries.nextElement();
				// Progress is counted before the directory check so the total reaches zip.size().
				monitor.worked( 1 );

				if( entry.isDirectory() ) continue;

				// zip files contain directories and files.
				// We only care about the files.
				File f = resolveEntry( destdir, entry.getName() );
				File dir = f.getParentFile();
				if( !dir.exists() && !dir.mkdirs() ) {
					String msg = "Could not create dir: " + dir.getPath(); //$NON-NLS-1$
					throw new IOException( msg );
				}
				try (InputStream in = zip.getInputStream( entry )) {
					try( OutputStream out = new FileOutputStream( f ) ) {
						byte[] bytes = new byte[1024];
						int count = in.read( bytes );
						while( count != -1 ) {
							out.write( bytes, 0, count );
							count = in.read( bytes );
						}
						out.flush();
					}
				}
			}
		}
		monitor.done();
	}

	/**
	 * Extracts the contents of zip file to directory <i>destdir</i> and does NOT create directory for any of the files in
	 * the zip file
	 * @param file File in zip format
	 * @param destdir Directory in which to write contents of file <i>file</i>
	 * @param monitor A progress monitor
	 * @throws IOException
	 */
	public static void unzipFlat( File file, File destdir, IProgressMonitor monitor ) throws IOException {
		try( ZipFile zip = open( file ) ) {
			Enumeration<?> entries = zip.entries();
			int totalWork = zip.size();
			monitor.beginTask( Resources.progressUnzipping, totalWork );

			while( entries.hasMoreElements() ) {
				ZipEntry entry = (ZipEntry) entries.nextElement();
				monitor.worked( 1 );

				if( entry.isDirectory() ) continue;

				String name = entry.getName();
				// Only the base name is kept, e.g. "lib/x/a.jar" becomes "a.jar"; entries with the
				// same base name overwrite each other, the later one winning.
				final int n = name.lastIndexOf( '/' );
				if( n > 0 ) {
					name = name.substring( n + 1 );
				}
				// zip files contain directories and files.
				// We only care about the files.
				File f = resolveEntry( destdir, name );

				try (InputStream in = zip.getInputStream( entry )) {
					try( OutputStream out = new FileOutputStream( f ) ) {
						byte[] bytes = new byte[1024];
						int count = in.read( bytes );
						while( count != -1 ) {
							out.write( bytes, 0, count );
							count = in.read( bytes );
						}
						out.flush();
					}
				}
			}
		}
		monitor.done();
	}

	public static void unzip( File file, IContainer dest, IProgressMonitor monitor ) throws CoreException {
		try( ZipFile zip = ZipUtil.open( file ) ) {
			Enumeration<?> entries = zip.entries();
			monitor.beginTask( Resources.progressUnzipping, zip.size() );
			while( entries.hasMoreElements() ) {
				ZipEntry entry = (ZipEntry) entries.nextElement();
				if( !entry.isDirectory() ) {
					IFile f = dest.getFile( new Path( entry.getName() ) );
					// Rejects any entry whose workspace path does not fall under dest.
					if( !dest.getFullPath().isPrefixOf( f.getFullPath() ) ) {
						throw new CoreException( CommonToolsPlugin.createErrorStatus( "Entry is outside of the target folder: " + entry.getName() ) ); //$NON-NLS-1$
					}
					FolderUtil.ensureFolder( f, false, new NullProgressMonitor() );
					try (InputStream in = zip.getInputStream( entry )) {
						// Existing files are replaced in place; create would fail on them.
						if( f.exists() ) {
							f.setContents( in, IResource.FORCE, new NullProgressMonitor() );
						}
						else {
							f.create( in, IResource.FORCE, new NullProgressMonitor() );
						}
					}
				}
				// Counted for directory entries too, so the total matches zip.size().
				monitor.worked( 1 );
			}
		}
		catch( IOException ioe ) {
			// IO failures are rewrapped so callers only handle CoreException.
			throw new CoreException( CommonToolsPlugin.createErrorStatus( ioe ) );
		}
	}

	private static File resolveEntry( File destdir, String name ) throws IOException {
		File f = new File( destdir, name );
		String base = destdir.getCanonicalPath();
		// The trailing separator keeps "/tmp/out" from accepting "/tmp/outside/x".
		String prefix = base.endsWith( File.separator ) ? base : base + File.separator;
		if( !f.getCanonicalPath().startsWith( prefix ) ) {
			throw new IOException( "Entry is outside of the target dir: " + name ); //$NON-NLS-1$
		}
		return f;
	}

	public static ZipFile open( File file ) throws IOException {
		try {
			return new ZipFile( file );
		}
		catch( FileNotFoundException e ) {
			// Rethrown with the absolute path as message so the caller sees which file; the
			// original stays as cause.
			FileNotFoundException fnfe = new FileNotFoundException( file.getAbsolutePath() );
			fnfe.initCause( e );
			throw fnfe;
		}
	}

	/**
	 * Updates a zip archive by replacing specified path with the input stream. If the path does not yet exist, it is added.
	 * Update is done in place, the archive is modified.
	 */
	public static void update( File archive, String path, InputStream content, IProgressMonitor monitor )
		throws IOException {
		// 1000 units split as 400 for unzip, 400 for zip and 200 for cleanup.
		monitor.beginTask( "", 1000 ); //$NON-NLS-1$
		try {
			// unzip the archive into temporary folder
			File tempFolder = new File( archive.getAbsolutePath() + ".tmp" ); //$NON-NLS-1$
			File backupFile = new File( archive.getAbsolutePath() + ".bak" ); //$NON-NLS-1$
			unzip( archive, tempFolder, new SubProgressMonitor( monitor, 400, SubProgressMonitor.SUPPRESS_SUBTASK_LABEL ) );
			// replace the original file with the content of the stream
			File fileToUpdate = new File( tempFolder, path );
			File parentFolder = fileToUpdate.getParentFile();
			FileUtil.mkdirsWithStatus( parentFolder ).required();
			FileUtil.writeFile( fileToUpdate, content.readAllBytes() );
			// Attempt to rename the old archive.
			if(!archive.renameTo(backupFile)) {
				throw new IOException();
			}
			//  Zip the temp folder into the requested archive. 
			try{
				zip( tempFolder, archive );
			}
			catch(IOException ex) {
				// If there is a problem zipping, then delete the potential corrupted temp folder, delete the new archive 
				// and restore the old one from the backup
				FileUtil.delete(tempFolder);
				FileUtil.delete(archive);
				backupFile.renameTo(archive);
				throw ex;
			}
			monitor.worked(400);
			
			// Temp folder and backup are removed only after the new archive was written.
			FileUtil.delete( tempFolder );
			FileUtil.delete( backupFile );
			monitor.worked( 200 );
		}
		catch( CoreException ce ) {
			throw new IOException( ce.getMessage(), ce );
		}
		finally {
			monitor.done();
		}
	}
	
	public static ZipEntry getZipEntry(ZipFile zip, String name) throws IOException {
		// Matching ignores case and returns the first hit; null means no entry matched.
		String lcasename = name.toLowerCase();
		try {
			Enumeration<?>			itr = zip.entries();
			while(itr.hasMoreElements()) {
				ZipEntry zipentry = (ZipEntry)itr.nextElement();
				if(zipentry.getName().toLowerCase().equals(lcasename)) {
					return zipentry;
				}
			}
		}
		catch(ZipError ex) {
			// ZipError is an Error, so it is wrapped to reach callers as a checked IOException.
			throw new IOException(ex);
		}
		return null;
	}

	private static final class Resources
		extends NLS {

		public static String progressUnzipping;

		public static String progressUnzipped;

		static {
			// Message texts are loaded from the bundle named after ZipUtil.
			initializeMessages( ZipUtil.class.getName(), Resources.class );
		}

	}

}
