package oracle.eclipse.tools.common.util.jdt;

import org.eclipse.core.resources.IProject;
import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.jdt.core.JavaCore;

/**
 * Static helpers for the Java model of workspace projects.
 */
public class JavaUtil
{
    /**
     * Returns the Java element of the project. It is only a handle: it exists only if the project
     * has the Java nature. A null project gives null.
     */
    public static IJavaProject getJavaProject( final IProject project )
    {
        return JavaCore.create( project );
    }
}
