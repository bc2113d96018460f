package oracle.eclipse.tools.common.operations;

import java.io.File;
import java.io.IOException;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.FileLocator;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Plugin;
import org.eclipse.core.runtime.Status;
import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.jdt.core.IPackageFragmentRoot;
import org.eclipse.jdt.core.JavaCore;
import org.eclipse.wst.common.componentcore.ComponentCore;
import org.eclipse.wst.common.componentcore.resources.IVirtualComponent;
import org.eclipse.wst.common.componentcore.resources.IVirtualFolder;
import org.osgi.framework.Bundle;

/**
 * Static helpers shared by the operations: list filtering, the dialog switch, bundle files and
 * project folder lookup.
 */
public class OperationUtil
{
    /**
     * Read as a system property, so it is set with a -D VM argument, e.g.
     * -Doracle.eclipse.tools.common.dialogs.disable=true.
     */
    public static final String DISABLE_FACET_DIALOGS_PROPERTY = "oracle.eclipse.tools.common.dialogs.disable";

    /**
     * Apply <code>predicate</code> to each item in <code>unfilteredList</code>
     *
     * @param <T>               The List Item Type
     * @param unfilteredList    List containing T items to be filtered
     * @param predicate         Predicate implementation that Shall Act as the Filter
     *
     * @return      A filtered list of T items that the <code>predicate</code>
     *              object approved
     */
    public static <T> List< T > filter( final List< T > unfilteredList,
                                        final Predicate< T > predicate )
    {
        // A new list is built, so the input is never modified. Order is kept and the predicate
        // runs once per item, e.g. [1, 2, 3, 4] with an "is even" predicate gives [2, 4]. An empty
        // input gives an empty list.
        final List< T > filteredList = new ArrayList< T >();

        for( final T listItem : unfilteredList )
        {
            if( predicate.applies( listItem ))
            {
                filteredList.add( listItem );
            }
        }

        // The result is read-only; add or remove on it throws UnsupportedOperationException.
        return Collections.unmodifiableList( filteredList );
    }

    /**
     * Use the {@value #DISABLE_FACET_DIALOGS_PROPERTY} system property defined
     * as VM argument to turn off the display of dialogs by facet code.
     * @return  Return <code>true</code> if facet installation
     *          related dialogs should not be shown.
     */
    public static boolean areDialogsDisabled()
    {
        // Boolean.valueOf is true only for "true", ignoring case. Any other value, such as "yes"
        // or "1", leaves dialogs enabled, and an unset property defaults to "false".
        return Boolean.valueOf(System.getProperty(DISABLE_FACET_DIALOGS_PROPERTY, "false")).booleanValue();
    }

    /**
     * Convenience method that tests for dialog state with either positive
     * phrasing or double negative phrasing.
     *
     * @return <code>true</code> if {@link #areDialogsDisabled()} returns
     *         <code>false</code>
     */
    public static boolean areDialogsEnabled()
    {
        return ! areDialogsDisabled();
    }

    /**
     * Uses the FileLocator and Bundle objects from <code>plugin</code> to obtain a handle
     * to a File contained within the Plug-In's bundle.
     *
     * @param plugin                Calling Plug-In's main class containing the file.
     * @param relativePathForFile   Relative path (e.g., xxx/file.xyz) for file within plug-in
     * @return                      A File object for the file at the given location
     * @throws IOException          Thrown by the FileLocator class
     * @throws URISyntaxException   Never thrown; invalid URIs fall back to the URL path
     */
    public static File getFileFromBundle( final Plugin plugin,
                                          final String relativePathForFile )
            throws IOException, URISyntaxException
    {
        final Bundle bundle = plugin.getBundle();
        // The path is resolved against the bundle root with getEntry, which looks only in this
        // bundle and not in its fragments.
        final URL bundleUrl = bundle.getEntry( relativePathForFile );
        // toFileURL can extract the entry to a file cache when the bundle is packed, so the result
        // is a file: URL usable with java.io.File.
        final URL fileUrl = FileLocator.toFileURL( bundleUrl );
        File file;

        try
        {
            // Going through toURI decodes escapes such as %20 into real characters.
            file = new File( fileUrl.toURI() );
        }
        catch( final URISyntaxException uriSyntaxException )
        {
            // The URL is not a valid URI (e.g. it contains spaces); use its raw path.
            file = new File( fileUrl.getPath() );
       }

        return file;
    }

    /**
     * Obtains the name of the J2EE web application's contents folder
     * (The folder where the images, html pages, etc. go).
     * @param project        Project whose contents folder name is sought.
     * @return               Name of the project's contents folder.
     * @throws CoreException If it's not possible to find the folder.
     */
    public static String getContentFolderName( IProject project )
            throws CoreException {
        // Same result as getWebContentFolderName.
        return getWebContentFolderName( project );
    }

    /**
     * Obtains the name of the J2EE web application's contents folder
     * (The folder where the images, html pages, etc. go).
     * @param project        Project whose contents folder name is sought.
     * @return               Name of the project's contents folder.
     * @throws CoreException If it's not possible to find the folder.
     */
    public static String getWebContentFolderName( IProject project )
            throws CoreException {
        // Only the last segment is returned, e.g. "WebContent", not the full path.
        return getWebContentFolderIResource( project ).getName();
    }

    /**
     * getSrcFolderResource already throws when no source root exists. The null branch covers a
     * source root that has no workspace resource.
     */
    public static String getSrcFolderName( IProject project )
                throws CoreException
    {
        final String name;
        final IResource resource = getSrcFolderResource( project );

        if( resource != null )
        {
            name = resource.getName();
        }
        else
        {
            throw new CoreException(
                new Status(
                    IStatus.ERROR,
                    "oracle.eclipse.tools.common",
                    "Cannot find any source path roots in project " //$NON-NLS-1$
                    + project.getName()
                    )
            );
        }

        return name;
    }

    /**
     * Obtains the resource of the first source folder of the project.
     *
     * @param project   The project.
     * @return          The first source folder resource in the project.
     * @throws CoreException If the project has no source folder.
     */
    public static IResource getSrcFolderResource( IProject project )
                throws CoreException
    {
        final IJavaProject jproject = JavaCore.create( project );

        // The first K_SOURCE root, in the order JDT lists the roots, is returned; any further
        // source folders are ignored.
        for( final IPackageFragmentRoot root : jproject.getAllPackageFragmentRoots() )
        {
            if( root.getKind() == IPackageFragmentRoot.K_SOURCE )
            {
                return root.getResource();
            }
        }

        throw new CoreException(
                new Status(
                    IStatus.ERROR,
                    "oracle.eclipse.tools.common",
                    "Cannot find any source path roots in project " //$NON-NLS-1$
                    + project.getName()
                    )
            );
    }

    /**
     * Obtains the IContainer object corresponding to the web application project's
     * contents folder.
     *
     * @param aProject      The project.
     * @return              The contents folder in the web app project.
     * @throws CoreException
     */
    public static IContainer getWebContentFolderIResource( IProject aProject )
            throws CoreException
    {
        // A null at any step (component, root folder, underlying folder) raises the same
        // CoreException, so callers cannot tell which step failed.
        final IVirtualComponent virtualComponent = ComponentCore.createComponent( aProject );

        if( virtualComponent == null )
        {
            throw OperationUtil.cannotResolveProjectPathException();
        }

        final IVirtualFolder virtualFolder = virtualComponent.getRootFolder();

        if( virtualFolder == null )
        {
            throw OperationUtil.cannotResolveProjectPathException();
        }

        final IContainer container = virtualFolder.getUnderlyingFolder();

        if( container == null )
        {
            throw OperationUtil.cannotResolveProjectPathException();
        }

        return container;
    }

    /**
     * Returns rather than throws, so each caller writes "throw" and the compiler sees the method
     * exit there.
     */
    private static CoreException cannotResolveProjectPathException()
    {
        return new CoreException( new Status(
                                       IStatus.ERROR,
                                       "oracle.eclipse.tools.common",
                                       "Cannot resolve project config path" //$NON-NLS-1$
                                       ));
    }
}
