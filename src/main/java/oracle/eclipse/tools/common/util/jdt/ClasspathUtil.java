package oracle.eclipse.tools.common.util.jdt;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Dictionary;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import oracle.eclipse.tools.common.util.Pair;

import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IWorkspaceRoot;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.FileLocator;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Status;
import org.eclipse.jdt.core.ClasspathContainerInitializer;
import org.eclipse.jdt.core.IClasspathContainer;
import org.eclipse.jdt.core.IClasspathEntry;
import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.jdt.core.JavaCore;
import org.eclipse.jdt.core.JavaModelException;
import org.eclipse.osgi.util.ManifestElement;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleException;

public class ClasspathUtil
{
    /**
     * Create a classpath string using the OS-specific delimiter from a
     * list of IPath entries.
     */
    public static String createClasspathString( final List<IPath> cp )
    {
        // Assertions only run with -ea; otherwise a null list fails at the loop and an empty list
        // yields "".
        assert cp != null : "IPath list cannot be null"; //$NON-NLS-1$
        assert ! cp.isEmpty() : "IPath list cannot be empty"; //$NON-NLS-1$
        final StringBuilder cpBuilder = new StringBuilder();
        int i = 0;

        for( IPath path : cp )
        {
            // The separator goes only between entries, so [/a.jar, /b] gives "/a.jar:/b" on Unix
            // and uses ';' on Windows.
            if( i++ > 0 )
            {
                cpBuilder.append( File.pathSeparator );
            }
            
            cpBuilder.append( path.toOSString() );
        }
        
        return cpBuilder.toString();
    }

    /**
     * Create the project classpath, resolving all classpath variables and traversing dependent
     * projects.
     */
    public static List<IPath> createClasspath( final IJavaProject javaProject ) throws JavaModelException
    {
        final List<IPath> cp = new ArrayList<IPath>();
        createClasspathInternal( javaProject, cp, false, new HashSet<IProject>() );
        return cp;
    }
    
    /**
     * Appends this project's entries to cp in classpath order. Dependent projects are expanded in
     * place where their project entry appears.
     */
    private static void createClasspathInternal( final IJavaProject javaProject, final List<IPath> cp,
                                                 final boolean dependentProject,
                                                 final Set<IProject> processedProjects ) 
        throws JavaModelException
    {
        final IProject proj = javaProject.getProject();
        // The project is marked before its entries are walked, so a cycle of project references
        // stops when it returns to a project already seen.
        processedProjects.add( proj );
        final IWorkspaceRoot root = proj.getWorkspace().getRoot();
        // With containers and variables already resolved, only library, project and source entries
        // are expected; any other kind throws.
        IClasspathEntry[] classpath = javaProject.getResolvedClasspath( true );

        for( int i = 0; i < classpath.length; i++ )
        {
            final IClasspathEntry entry = classpath[i];

            switch( entry.getEntryKind() )
            {
                case IClasspathEntry.CPE_LIBRARY:
                {
                    // filter out non-exported entries when traversing dependent projects.
                    if( dependentProject && !entry.isExported() )
                    {
                        break;
                    }

                    IPath libPath = entry.getPath();
                    // findMember returns null for paths outside the workspace, so a null result
                    // means the path is already a file-system path.
                    final IResource wsResource = root.findMember( libPath );

                    if( wsResource != null )
                    {
                        // workspace resource
                        addCPEntry( cp, wsResource.getLocation( ) );
                    }
                    else
                    {
                        // external library
                        addCPEntry( cp, libPath );
                    }

                    break;
                }

                case IClasspathEntry.CPE_PROJECT:
                {
                    // FIXME This utility is intended to return the project classpath and because
                    // we are also crossing projects, the dependent project location may not exist. A
                    // more informative classpath should be created using a virtual folder for example:
                    // project.virtual/dependent1.jar;dependent2.zip
                    final IPath path = entry.getPath( );
                    // The first segment of a project entry's path is the project name.
                    final IProject project = ResourcesPlugin.getWorkspace( ).getRoot( ).getProject( path.segment( 0 ) );
                    
                    // Closed or missing projects are skipped silently, and so are projects already
                    // processed.
                    if( project != null && project.isAccessible() && ! processedProjects.contains( project ) )
                    {
                        final IJavaProject dependentJavaProject = JavaCore.create( project );
                        createClasspathInternal( dependentJavaProject, cp, true, processedProjects );
                    }
                    
                    break;
                }

                case IClasspathEntry.CPE_SOURCE:
                {
                    IPath outputLocation = entry.getOutputLocation();

                    // fetch the default output location
                    if( outputLocation == null )
                    {
                        // A source entry with no output folder of its own compiles into the
                        // project's default output folder.
                        outputLocation = javaProject.getOutputLocation();
                    }

                    final IResource wsResource = root.findMember( outputLocation );

                    if( wsResource != null )
                    {
                        // workspace resource
                        addCPEntry( cp, wsResource.getLocation() );
                    }
                    else
                    {
                        // resolve the output location against the workspace root location
                        addCPEntry( cp, root.getLocation().append( outputLocation.makeRelative() ) );
                    }

                    break;
                }

                default:
                {
                    throw new IllegalStateException();
                }
            }
        }
    }

    /**
     * The first occurrence wins, so classpath order is kept and later duplicates are dropped.
     */
    private static void addCPEntry( final List<IPath> cp, final IPath entry )
    {
        if( !cp.contains( entry ) )
        {
            cp.add( entry );
        }
    }

    /**
     * Returns a pair representing the containment information for the given container. In
     * particular, the method fetches the full source paths and passes them into
     * JavaUtil#isOnClasspathTree(IContainer,List) which determines if the given container is on a
     * classpath, and, if so, whether it is an equal to a classpath root or if one of its child
     * containers and returns the containment information in the form of a
     * {@link JavaUtil.ClassPathContainment} object.
     * 
     * @param selectedContainer
     *        the container for which the containment information is to be calculated.
     * 
     * @return the pair of containment information in the form of a
     *         {@link oracle.eclipse.tools.common.util.jdt.JavaUtil.ClassPathContainment} and full
     *         source path if applicable. In all cases, the
     *         {@link oracle.eclipse.tools.common.util.jdt.JavaUtil.ClassPathContainment} is
     *         returned, however, the {@link IPath} element can be null if the container is not on
     *         any of the full source paths.
     */
    public static Pair< JavaUtil.ClassPathContainment, IPath> getContainerClasspathContainment( IContainer selectedContainer )
    {
        // This NONE/null pair is returned for a null container, or when the container has no
        // source paths.
        Pair<JavaUtil.ClassPathContainment, IPath> containmentPair =
            new Pair<JavaUtil.ClassPathContainment, IPath>( JavaUtil.ClassPathContainment.NONE, null );

        if( selectedContainer != null )
        {
            // fetch the full source paths for the selected container
            List<IPath> rootPaths = JavaUtil.getFullSourcePaths( selectedContainer );

            if( !rootPaths.isEmpty() )
            {
                // determine the containment information
                containmentPair = JavaUtil.isOnClasspathTree( selectedContainer, rootPaths );
            }
        }

        return containmentPair;
    }

    /**
     * Computes the Java classpath of the plugin represented by {@code bundleId}.
     */
    public static List<IPath> getPluginClasspath( final String bundleId ) throws CoreException
    {
        // These assertions only run with -ea. Otherwise a missing bundle is passed on as null.
        assert bundleId != null : "Bundle ID cannot be null";

        final Bundle bundle = Platform.getBundle( bundleId );
        assert bundle != null : "Bundle cannot be null: <" + bundleId + ">";

        return getPluginClasspath( bundle );
    }

    /**
     * Computes the Java classpath for the given {@code bundle}, including the Java classpath of
     * bundles required through {@code Require-Bundle} with the {@code visibility=reexport} directive.
     * Only the classpath variables that are defined in the manifest are processed.
     */
    public static List<IPath> getPluginClasspath( final Bundle bundle ) throws CoreException
    {
        assert bundle != null : "Bundle cannot be null";

        final List<IPath> libs = new ArrayList<IPath>();

        try
        {
            getPluginClasspath( bundle, libs );
            return libs;
        }
        catch( MalformedURLException mue )
        {
            // MalformedURLException is a subclass of IOException, so this catch must come before
            // the IOException one. All three failures end up as the same ERROR status.
            throw new CoreException( new Status( IStatus.ERROR,
                                                 "oracle.eclipse.tools.common",
                                                 0,
                                                 mue.getLocalizedMessage(),
                                                 mue ) );
        }
        catch( IOException ioe )
        {
            throw new CoreException( new Status( IStatus.ERROR,
                                                 "oracle.eclipse.tools.common",
                                                 0,
                                                 ioe.getLocalizedMessage(),
                                                 ioe ) );
        }
        catch( BundleException be )
        {
            throw new CoreException( new Status( IStatus.ERROR,
                                                 "oracle.eclipse.tools.common",
                                                 0,
                                                 be.getLocalizedMessage(),
                                                 be ) );
        }
    }

    /**
     * Collects the classpath entries for the given {@code bundle} and all bundles it requires
     * through {@code Require-Bundle} with the {@code visibility=reexport} directive. Classpath
     * variables are resolved consistent with the classpath resolution algorithm described in
     * {@link #getPluginClasspath(Bundle)}.
     */
    private static void getPluginClasspath( final Bundle bundle, final List<IPath> libs ) 
        throws MalformedURLException, IOException, BundleException
    {
        // Fetch the install path
        final URL installURL = FileLocator.toFileURL( bundle.getEntry( "/" ) );
        // toFileURL gives a file: URL for the bundle root, so its path can be used as a directory
        // on disk.
        final File root = new File( installURL.getPath() );
        final IPath installPath = new Path( root.getAbsolutePath() );

        @SuppressWarnings("unchecked")
        final Dictionary<String, String> headers = bundle.getHeaders();
        final String cpHeader = headers.get( "Bundle-ClassPath" );

        if( cpHeader != null )
        {
            final ManifestElement[] cpElements = ManifestElement.parseHeader( "Bundle-ClassPath", cpHeader );

            for( final ManifestElement element : cpElements )
            {
                final String elementPath = element.getValue();
                // Each Bundle-ClassPath value is taken as relative to the install directory, e.g.
                // "lib/a.jar" becomes <install>/lib/a.jar.
                final IPath libPath = installPath.append( elementPath );

                // The same path reached through several re-exporting bundles is added only once,
                // at its first position.
                if( !libs.contains( libPath ) )
                {
                    libs.add( libPath );
                }
            }
        }

        final String reqHeader = headers.get( "Require-Bundle" );

        if( reqHeader != null )
        {
            final ManifestElement[] requires = ManifestElement.parseHeader( "Require-Bundle", reqHeader );

            for( ManifestElement element : requires )
            {
                String visibility = element.getDirective( "visibility" );

                // Only bundles required with visibility:=reexport are followed. Plain
                // Require-Bundle dependencies are not part of this classpath.
                if( visibility != null && visibility.equals( "reexport" ) )
                {
                    final Bundle depBundle = Platform.getBundle( element.getValue() );
                    // A required bundle that is not installed is skipped, not reported.
                    if( depBundle != null )
                    {
                        getPluginClasspath( depBundle, libs );
                    }
                }
            }
        }
    }

    public static void createUserLibrary(final String libName, final List<File> libraryJars)
    {
        final ClasspathContainerInitializer initializer =
            JavaCore.getClasspathContainerInitializer( "org.eclipse.jdt.USER_LIBRARY" );
        final IJavaProject jproject = createPlaceholderProject();

        // The container path is "org.eclipse.jdt.USER_LIBRARY/<libName>".
        final IPath containerPath =
            new Path( "org.eclipse.jdt.USER_LIBRARY" ).append( libName );

        try
        {
            initializer.requestClasspathContainerUpdate(containerPath, jproject,
                    new IClasspathContainer()
            {
                public IClasspathEntry[] getClasspathEntries()
                {
                    // Entries are built from libraryJars each time this is called, so they reflect
                    // the list's contents at that moment.
                    final IClasspathEntry[] ret =
                        new IClasspathEntry[libraryJars.size()];
                    for (int i=0; i<libraryJars.size(); i++) {
                        final String path = libraryJars.get(i).getAbsolutePath();
                        ret[i] =
                            JavaCore.newLibraryEntry(new Path(path), null,
                                    null, false);
                    }
                    return ret;
                }

                public String getDescription()
                {
                    return libName;
                }

                public int getKind()
                {
                    return K_APPLICATION;
                }

                public IPath getPath()
                {
                    return containerPath;
                }
            });
        }
        catch (CoreException e)
        {
            // A failed update is only printed. The caller gets no error.
            e.printStackTrace();
        }
    }

    /**
     * Returns a handle to a project that does not exist yet. Nothing is created in the workspace.
     */
    private static IJavaProject createPlaceholderProject() {
        final StringBuilder name = new StringBuilder("####internal"); //$NON-NLS-1$
        final IWorkspaceRoot root = ResourcesPlugin.getWorkspace().getRoot();

        while (true)
        {
            final String projName = name.toString();
            final IProject project = root.getProject(projName);

            if (! project.exists())
                return JavaCore.create(project);

            // Names are tried as "####internal", "####internal1", "####internal11" and so on,
            // until one is free.
            name.append('1');
        }
    }
}
