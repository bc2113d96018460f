package oracle.eclipse.tools.common.util.jdt;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.IPath;
import org.eclipse.jdt.core.IClasspathEntry;
import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.jdt.core.JavaModelException;

/**
 * Helpers for a Java project's build path.
 */
public final class JavaUtil
{
    private JavaUtil()
    {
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
