package oracle.eclipse.tools.common.util.jdt;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IProjectDescription;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.jdt.core.IClasspathEntry;
import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.jdt.core.JavaCore;

/** Creates workspace projects for the tests: plain ones, and Java ones with a src folder. */
public final class TestProjects
{
    private TestProjects() {}

    public static IProject project(String name) throws CoreException
    {
        IProject p = ResourcesPlugin.getWorkspace().getRoot().getProject(name);
        if (p.exists())
        {
            p.delete(true, true, null);
        }
        p.create(null);
        p.open(null);
        return p;
    }

    /** A Java project with source folder src (output bin) followed by the given entries. */
    public static IJavaProject javaProject(String name, IClasspathEntry... entries) throws CoreException
    {
        IProject p = project(name);
        IProjectDescription d = p.getDescription();
        d.setNatureIds(new String[] {JavaCore.NATURE_ID});
        p.setDescription(d, null);
        IFolder src = p.getFolder("src");
        src.create(true, true, null);
        List<IClasspathEntry> cp = new ArrayList<>();
        cp.add(JavaCore.newSourceEntry(src.getFullPath()));
        cp.addAll(Arrays.asList(entries));
        IJavaProject jp = JavaCore.create(p);
        jp.setRawClasspath(cp.toArray(new IClasspathEntry[0]), p.getFullPath().append("bin"), null);
        return jp;
    }
}
