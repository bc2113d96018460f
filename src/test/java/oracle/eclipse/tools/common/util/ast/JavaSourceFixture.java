package oracle.eclipse.tools.common.util.ast;

import oracle.eclipse.tools.common.util.jdt.TestProjects;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.jdt.core.ICompilationUnit;
import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.jdt.core.IPackageFragment;
import org.eclipse.jdt.launching.JavaRuntime;

/**
 * A Java project in the running workspace, as a user's workspace holds one: a .project with the
 * Java nature and builder, a source folder "src", the JRE container, output in "bin".
 */
public final class JavaSourceFixture
{
    private JavaSourceFixture()
    {
    }

    public static IJavaProject javaProject(String name) throws CoreException
    {
        return TestProjects.javaProject(name, JavaRuntime.getDefaultJREContainerEntry());
    }

    /** Creates (or replaces) src/pkg/name.java with the given text. */
    public static ICompilationUnit unit(IJavaProject javaProject, String pkg, String name, String text)
        throws CoreException
    {
        IPackageFragment fragment = javaProject.getPackageFragmentRoot(javaProject.getProject().getFolder("src"))
            .createPackageFragment(pkg, true, null);
        return fragment.createCompilationUnit(name, text, true, null);
    }
}
