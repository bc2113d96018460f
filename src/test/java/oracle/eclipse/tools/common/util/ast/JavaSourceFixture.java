package oracle.eclipse.tools.common.util.ast;

import org.eclipse.core.resources.ICommand;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IProjectDescription;
import org.eclipse.core.resources.IWorkspace;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.jdt.core.IClasspathEntry;
import org.eclipse.jdt.core.ICompilationUnit;
import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.jdt.core.IPackageFragment;
import org.eclipse.jdt.core.JavaCore;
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
        IWorkspace workspace = ResourcesPlugin.getWorkspace();
        IProject project = workspace.getRoot().getProject(name);
        if (project.exists())
        {
            project.delete(true, true, null);
        }
        IProjectDescription description = workspace.newProjectDescription(name);
        description.setNatureIds(new String[] { JavaCore.NATURE_ID });
        ICommand builder = description.newCommand();
        builder.setBuilderName(JavaCore.BUILDER_ID);
        description.setBuildSpec(new ICommand[] { builder });
        project.create(description, null);
        project.open(null);
        IFolder src = project.getFolder("src");
        src.create(true, true, null);
        IJavaProject javaProject = JavaCore.create(project);
        javaProject.setRawClasspath(new IClasspathEntry[] { JavaCore.newSourceEntry(src.getFullPath()),
            JavaRuntime.getDefaultJREContainerEntry() }, project.getFullPath().append("bin"), null);
        return javaProject;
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
