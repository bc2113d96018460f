package oracle.eclipse.tools.common.util.jdt;

import java.util.ArrayList;
import java.util.List;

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
}
