package oracle.eclipse.tools.common.util.jdt;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IProjectDescription;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.jdt.core.IClasspathEntry;
import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.jdt.core.JavaCore;

/** Creates fresh workspace projects for the tests: plain ones, and Java ones with a src folder. */
public final class TestProjects
{
    public static IProject project(String name) throws CoreException
    {
        IProject p = ResourcesPlugin.getWorkspace().getRoot().getProject(name);
        if (p.exists())
            p.delete(true, true, null);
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
        p.getFolder("src").create(true, true, null);
        IClasspathEntry[] cp = new IClasspathEntry[entries.length + 1];
        cp[0] = JavaCore.newSourceEntry(p.getFullPath().append("src"));
        System.arraycopy(entries, 0, cp, 1, entries.length);
        IJavaProject jp = JavaCore.create(p);
        jp.setRawClasspath(cp, p.getFullPath().append("bin"), null);
        return jp;
    }
}
