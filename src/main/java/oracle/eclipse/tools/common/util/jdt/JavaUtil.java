package oracle.eclipse.tools.common.util.jdt;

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
}
