package oracle.eclipse.tools.common.util.classloader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Set;

import oracle.eclipse.tools.common.test.PlatformTestRunner;
import oracle.eclipse.tools.common.util.jdt.TestProjects;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.Path;
import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.jdt.core.JavaCore;
import org.junit.Test;
import org.junit.runner.RunWith;

/**
 * Job 11: a project's class loader through an adapter factory that a calling plug-in registers
 * (the test fragment's fragment.xml), renewed when ProjectInfo sees the project's jars change.
 */
@RunWith(PlatformTestRunner.class)
public class AbstractClassLoaderAdapterFactoryTest
{
    @Test
    public void projectAdaptsToItsClassLoaderUntilItsJarsChange() throws Exception
    {
        IJavaProject jp = TestProjects.javaProject("adapted", JavaCore.newLibraryEntry(new Path("/adapted/lib/hello.jar"), null, null));
        IProject project = jp.getProject();
        project.getFolder("lib").create(true, true, null);
        File jar = TestJars.write(project.getFile("lib/hello.jar").getLocation().toFile(), null, JarClassLoaderTest.hello("v1"));
        project.refreshLocal(IProject.DEPTH_INFINITE, null);

        ClassLoader loader = project.getAdapter(ClassLoader.class);
        assertTrue(loader instanceof JarClassLoader);
        assertTrue(((JarClassLoader) loader).getFiles().contains(jar));
        Greeter greeter = project.getAdapter(Greeter.class);
        assertEquals("v1", greeter.greet());
        assertSame(greeter, project.getAdapter(Greeter.class));
        assertSame(loader, project.getAdapter(ClassLoader.class));
        // a type the factory maps to no implementation does not adapt
        assertNull(project.getAdapter(Runnable.class));

        ((CloseableRuntime) greeter).close();
        assertEquals(0, TestJars.openHandles(jar));
        TestJars.write(jar, null, JarClassLoaderTest.hello("v2"));
        jar.setLastModified(jar.lastModified() + 2000);
        Greeter renewed = project.getAdapter(Greeter.class);
        assertNotSame(greeter, renewed);
        assertEquals("v2", renewed.greet());
        assertNotSame(loader, project.getAdapter(ClassLoader.class));
    }

    @Test
    public void projectInfoEquality() throws Exception
    {
        IJavaProject jp = TestProjects.javaProject("info", JavaCore.newLibraryEntry(new Path("/info/a.jar"), null, null),
                                                   JavaCore.newLibraryEntry(new Path("/info/b.zip"), null, null));
        File a = TestJars.write(jp.getProject().getFile("a.jar").getLocation().toFile(), null, TestJars.text("x", "x"));
        File b = TestJars.write(jp.getProject().getFile("b.zip").getLocation().toFile(), null, TestJars.text("x", "x"));
        jp.getProject().refreshLocal(IProject.DEPTH_INFINITE, null);
        ClassLoader parent = getClass().getClassLoader();
        ProjectInfo all = new ProjectInfo(jp, parent);
        assertEquals(all, new ProjectInfo(jp, parent));
        assertEquals(all.hashCode(), new ProjectInfo(jp, parent).hashCode());
        assertEquals(2, all.getJarFiles().size());
        // the output folder is not a file and is not recorded
        ProjectInfo jarsOnly = new ProjectInfo(jp, parent, f -> f.getName().endsWith(".jar"));
        assertEquals(Set.of(a), jarsOnly.getJarFiles());
        assertTrue(!all.equals(jarsOnly));
        assertTrue(!all.equals(new ProjectInfo(jp, new URLClassLoader(new URL[0]))));
        b.setLastModified(b.lastModified() + 2000);
        assertTrue(!all.equals(new ProjectInfo(jp, parent)));
    }
}
