package oracle.eclipse.tools.common.util.fileio;

import org.eclipse.core.internal.resources.Resource;
import org.eclipse.core.internal.resources.Workspace;
import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;

/**
 * Helpers that create, empty and check workspace folders.
 */
public class FolderUtil
{
    /**
     * Create/Get the given folder within the project. Any of the containing folders
     * that don't yet exist will be created from the highest folder to the desired folder.
     *
     * @param project - where to create the folder/path
     * @param folder - the folder to create
     * @return The created folder, or null if its project relative path is empty
     * @throws CoreException
     */
    public static final IFolder createFolder(
        final IProject project,
        final IFolder folder ) throws CoreException
    {
        if( folder.exists() )
        {
            return folder;
        }

        // figure out what's missing:

        final IPath folderPath = folder.getProjectRelativePath();
        // Segments are resolved under the given project, so folder is expected to belong to it.
        final int count = folderPath.segmentCount();
        IFolder theFolder;

        if( count > 0 )
        {
            final String[] segments = folderPath.segments();

            theFolder = project.getFolder( segments[ 0 ] );

            // Does the first folder exist?
            // If not create it
            if( !theFolder.exists() )
            {
                // A non-forced create throws CoreException if the folder exists on disk but is
                // unknown to the workspace.
                theFolder.create( false, true, null );
            }

            // Walks down one segment at a time and creates each missing folder, top first, because
            // a folder cannot be created under a missing parent.
            for( int i = 1; i < segments.length; i++ )
            {
                final IFolder previous = theFolder;
                theFolder = previous.getFolder( segments[ i ] );

                if( !theFolder.exists() )
                {
                    theFolder.create( false, true, null );
                }
            }
        }
        else
        {
            theFolder = null;
        }

        return theFolder;
    }

    /**
     * A null folder is ignored. If the directory already exists on disk, refreshing brings it into
     * the workspace instead of creating it. Depth 0 refreshes only the folder itself, not its
     * contents.
     */
    public static void ensureDerivedFolderExists(
        final IFolder folder,
        final IProgressMonitor monitor ) throws CoreException
    {
        if( folder != null )
        {
            if( !folder.exists() )
            {
                if( folder.getLocation().toFile().exists() )
                {
                    folder.refreshLocal( IResource.DEPTH_ZERO, monitor );
                }
                else
                {
                    folder.create( true, true, monitor );
                }
            }

            // The derived flag is set only when the folder exists after the steps above.
            if( folder.exists() )
            {
                folder.setDerived( true );
            }
        }
    }

    public static final IFolder createFolder(
        final IProject project,
        final String folderRelPath ) throws CoreException
    {
        final IPath rootPath = project.getFullPath();
        // For example, project /P with "a/b" gives /P/a/b.
        final IPath fqPath = rootPath.append( folderRelPath );

        final IFolder folder = ResourcesPlugin.getWorkspace().getRoot().getFolder( fqPath );
        return createFolder( project, folder );
    }

    /**
     * Create the folder(s) of the specified IFile.
     * If the folder(s) all ready exists then nothing is done.
     *
     * @param file to create folders for.
     * @param isDerived flag the created folders as derived or not
     * @throws CoreException if the folder cannot be written to.
     *
     */
    public static void ensureFolder(
        final IFile file,
        final boolean isDerived,
        final IProgressMonitor monitor ) throws CoreException
    {
        IPath folderPath = file.getProjectRelativePath();
        // Drops the file name to leave the file's folder path.
        folderPath = folderPath.removeLastSegments( 1 );

        final IProject root = file.getProject();
        ensureFolder( folderPath, root, isDerived, monitor );
    }

    /**
     * Create the folder(s) from a path relative to a parent
     *
     * @param folderPath the folder to create as a path relative to the project e.g. src/foo/bar
     * @param root the root of the project for folderPath e.g. mySourceProject
     * @param isDerived flag the created folders as derived or not
     */
    public static void ensureFolder(
        final IPath folderPath,
        final IProject root,
        final boolean isDerived,
        final IProgressMonitor monitor ) throws CoreException
    {
        // folder path is empty?
        if( folderPath.isEmpty() || folderPath.isRoot() )
        {
            return;
        }

        final IFolder folder = root.getFolder( folderPath );

        // folder already exists?
        if( folder.exists() )
        {
            return;
        }

        // check if this folder has any parent folders over it that has not been created
        if( folderPath.toString().indexOf( "/" ) != -1 )
        {
            // Parents are created first, recursively. The derived flag is applied only to folders
            // created by this call; existing ones keep theirs.
            ensureFolder( folderPath.removeLastSegments( 1 ), root, isDerived, monitor );
        }

        // create folder
        folder.create( true, true, monitor );
        folder.setDerived( isDerived );
    }

    /**
     * Create the specified IFolder and its missing parent folders.
     *
     * @param folder to create.
     * @return the folder, this call always returns a folder that exists, and can be written to.
     * @throws CoreException if the folder cannot be written to.
     *
     */
    public static IFolder ensureFolder(
        final IFolder folder,
        final IProgressMonitor monitor ) throws CoreException
    {
        return ensureFolder( folder, false, monitor );
    }

    /**
     * Create the folder of the specified IFolder.
     * If the folder(s) all ready exists then nothing is done.
     *
     * @param folder to create.
     * @param isDerived flag the domain element as being derived of not
     * @return the folder, this call always returns a folder that exists, and can be written to.
     * @throws CoreException if the folder cannot be written to.
     *
     */
    public static IFolder ensureFolder(
        final IFolder folder,
        final boolean isDerived,
        final IProgressMonitor monitor ) throws CoreException
    {
        // Recursion stops at the first parent that is not a folder, which is the project. Unlike
        // the path variant, the derived flag is also set on a folder that already exists.
        if( folder.exists() == false )
        {
            // are we trying to build a sub folder, but the parent folder does not exist yet
            final IContainer parent = folder.getParent();
            if( parent instanceof IFolder )
            {
                ensureFolder( (IFolder)parent, isDerived, monitor );
            }

            // at this point we know that the parent folder does exist, so create the sub folder.
            folder.create( true, true, monitor );
        }

        // mark folder as derived/or not
        folder.setDerived( isDerived );
        return folder;
    }

    /**
     * If the given folder exists, delete all of its contents.
     *
     * @param folder
     * @throws CoreException on I/O error
     */
    public static IFolder ensureEmptyFolder(
        final IFolder folder,
        final IProgressMonitor monitor ) throws CoreException
    {
        if( folder.exists() )
        {
            // Subfolders are emptied before they are deleted. The folder itself is kept. A missing
            // folder is returned unchanged.
            for( final IResource member : folder.members() )
            {
                if( member.getType() == IResource.FOLDER )
                {
                    ensureEmptyFolder( (IFolder)member, monitor );
                }
                member.delete( true, monitor );
            }

            return folder;
        }

        return folder;
    }

    /**
     * Check to see that the provided folder is the same case as the one on the file system.
     *
     * @param f - maybe null resource.
     * @return true if either f is null, or the file system does not have a folder that
     *         differs by case.
     */
    public static final boolean validFolderPathVariant( final IFolder f )
    {
        // False only on a case-insensitive file system, when the folder is missing from the
        // workspace but a resource differing only by case exists.
        if( f != null )
        {
            if( f.exists() )
            {
                return true;
            }

            // time to examine...
            if( Workspace.caseSensitive )
            {
                return true;
            }

            // Does the file system have the folder as a case variant?
            if( f instanceof Resource )
            {
                final IResource variant = ( (Resource)f ).findExistingResourceVariant( f.getFullPath() );

                if( variant != null )
                {
                    return false;
                }
            }
        }

        return true;
    }
}
