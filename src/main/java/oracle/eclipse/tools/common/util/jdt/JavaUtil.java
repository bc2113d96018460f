package oracle.eclipse.tools.common.util.jdt;

import java.util.ArrayList;
import java.util.List;

import oracle.eclipse.tools.common.util.Pair;

import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.IPath;
import org.eclipse.jdt.core.IClasspathEntry;
import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.jdt.core.JavaConventions;
import org.eclipse.jdt.core.JavaCore;
import org.eclipse.jdt.core.JavaModelException;

/**
 * Static helpers for Java names and Java projects.
 */
public final class JavaUtil
{
    private JavaUtil()
    {
    }

    /**
     * Whether the name is a legal Java identifier at the newest source level JDT supports: not
     * empty, not a keyword or literal, Java letters and digits only, not starting with a digit.
     */
    public static boolean isIdentifier( String name )
    {
        String level = JavaCore.latestSupportedJavaVersion();

        return name != null && JavaConventions.validateIdentifier( name, level, level ).isOK();
    }

    /**
     * Returns the Java element of the project. It is only a handle: it exists only if the project
     * has the Java nature. A null project gives null.
     */
    public static IJavaProject getJavaProject( final IProject project )
    {
        return JavaCore.create( project );
    }

    /**
     * Removes every raw classpath entry whose path is the given path (a project, library or
     * folder); the classpath is written only when an entry was removed.
     */
    public static void removeFromClasspath( final IJavaProject javaProject, final IPath path )
        throws JavaModelException
    {
        final IClasspathEntry[] entries = javaProject.getRawClasspath();
        final List<IClasspathEntry> kept = new ArrayList<IClasspathEntry>();

        for( final IClasspathEntry entry : entries )
        {
            if( ! entry.getPath().equals( path ) )
            {
                kept.add( entry );
            }
        }

        if( kept.size() != entries.length )
        {
            javaProject.setRawClasspath( kept.toArray( new IClasspathEntry[ kept.size() ] ), null );
        }
    }

    /**
     * Where a container lies relative to the source folders of its project's classpath.
     */
    public enum ClassPathContainment
    {
        /** Not on any source folder. */
        NONE,
        /** The container is a source folder itself. */
        ROOT,
        /** The container lies below a source folder. */
        CHILD
    }

    /**
     * Returns the workspace-relative full paths of the source folders on the classpath of the
     * container's project, in classpath order. A container outside a Java project, or a project
     * whose classpath cannot be read, gives an empty list.
     */
    public static List<IPath> getFullSourcePaths( final IContainer container )
    {
        final List<IPath> paths = new ArrayList<IPath>();
        final IProject project = container.getProject();

        if( project == null || ! JavaProjectUtil.isJavaProject( project ) )
        {
            return paths;
        }

        try
        {
            final IJavaProject jproj = JavaCore.create( project );

            for( IClasspathEntry entry : jproj.getRawClasspath() )
            {
                if( entry.getEntryKind() == IClasspathEntry.CPE_SOURCE )
                {
                    paths.add( entry.getPath() );
                }
            }
        }
        catch( JavaModelException e )
        {
            // an unreadable classpath has no source folders
        }

        return paths;
    }

    /**
     * Tells whether the container is one of the given root paths (ROOT) or lies below one (CHILD),
     * paired with that root; otherwise NONE with a null path. The first matching root wins.
     */
    public static Pair<ClassPathContainment, IPath> isOnClasspathTree( final IContainer container,
                                                                      final List<IPath> rootPaths )
    {
        final IPath path = container.getFullPath();

        for( IPath root : rootPaths )
        {
            if( root.equals( path ) )
            {
                return new Pair<ClassPathContainment, IPath>( ClassPathContainment.ROOT, root );
            }
            if( root.isPrefixOf( path ) )
            {
                return new Pair<ClassPathContainment, IPath>( ClassPathContainment.CHILD, root );
            }
        }

        return new Pair<ClassPathContainment, IPath>( ClassPathContainment.NONE, null );
    }
}
