package oracle.eclipse.tools.common.util.jdt;

import org.eclipse.core.resources.IProject;
import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.jdt.core.JavaConventions;
import org.eclipse.jdt.core.JavaCore;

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
}
