/*
 * Checks that a project adapts, through ProjectFactory, to a class loader over its library jars
 * and to a Greeter loaded from them, and that both stay cached until ProjectInfo reports a change.
 * On each request, getCacheKey builds a fresh ProjectInfo, records the project's jar set, and
 * compares the info with the last one stored for that project and adapter type; the returned Key
 * carries whether it changed. getClasspathURLsForAdapter then reads the recorded jar set, so it
 * relies on getCacheKey having run first for the same project. Other tests check that projects
 * whose names hash alike keep separate adapters, and how ProjectInfo equality reacts to a filter,
 * a parent loader and a jar's timestamp.
 */
package oracle.eclipse.tools.common.util.classloader;

import static oracle.eclipse.tools.common.util.classloader.JarClassLoaderTest.hello;
import static oracle.eclipse.tools.common.util.classloader.JarClassLoaderTest.read;
import static org.junit.Assert.*;

import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import oracle.eclipse.tools.common.test.PlatformTestRunner;
import oracle.eclipse.tools.common.util.jdt.TestProjects;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.Path;
import org.eclipse.jdt.core.IClasspathEntry;
import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.jdt.core.JavaCore;
import org.eclipse.jdt.core.JavaModelException;
import org.junit.Test;
import org.junit.runner.RunWith;

/**
 * A project's class loader through an adapter factory that a calling plug-in registers
 * (the test fragment's fragment.xml), renewed when ProjectInfo sees the project's jars change.
 */
@RunWith(PlatformTestRunner.class)
public class AbstractClassLoaderAdapterFactoryTest
{
    /**
     * Creates a Java project whose classpath lists each named jar at the project root as a library
     * entry, then writes the same v1 Hello into each jar.
     */
    private static IJavaProject withJars(String name, String... jars) throws Exception
    {
        IJavaProject jp = TestProjects.javaProject(name, Arrays.stream(jars)
            .map(j -> JavaCore.newLibraryEntry(new Path("/" + name + "/" + j), null, null)).toArray(IClasspathEntry[]::new));
        // The jars are written through java.io, outside the workspace, so the refresh below is
        // needed for the workspace to see them.
        for (String jar : jars)
            TestJars.write(jp.getProject().getFile(jar).getLocation().toFile(), null, hello("Hello", "v1"));
        jp.getProject().refreshLocal(IProject.DEPTH_INFINITE, null);
        return jp;
    }

    @Test
    public void projectAdaptsToItsClassLoaderUntilItsJarsChange() throws Exception
    {
        IProject project = withJars("adapted", "hello.jar").getProject();
        File jar = project.getFile("hello.jar").getLocation().toFile();
        // ProjectFactory supplies these adapters, as registered for projects in the fragment's
        // descriptor.
        ClassLoader loader = project.getAdapter(ClassLoader.class);
        // The loader is a JarClassLoader whose files include the project's jar.
        assertTrue(((JarClassLoader) loader).getFiles().contains(jar));
        Greeter greeter = project.getAdapter(Greeter.class);
        assertEquals("v1", greeter.greet());
        // Asked again with the jar unchanged, the same instances come back from the cache.
        assertSame(greeter, project.getAdapter(Greeter.class));
        assertSame(loader, project.getAdapter(ClassLoader.class));
        // a type the factory maps to no implementation does not adapt
        assertNull(project.getAdapter(Runnable.class));

        ((CloseableRuntime) greeter).close();
        // Closing the runtime closed its loader, so no handle is left and the jar can be rewritten
        // in place.
        assertEquals(0, TestJars.openHandles(jar));
        TestJars.write(jar, null, hello("Hello", "v2"));
        // With the timestamp moved forward two seconds, ProjectInfo's comparison sees the jar as
        // changed.
        jar.setLastModified(jar.lastModified() + 2000);
        // getCacheKey now finds a ProjectInfo unlike the stored one, so a new loader and a new
        // Greeter that reads v2 are built.
        Greeter renewed = project.getAdapter(Greeter.class);
        assertEquals("v2", renewed.greet());
        ClassLoader renewedLoader = project.getAdapter(ClassLoader.class);
        assertNotSame(loader, renewedLoader);
        // The loader over the bootstrap parent (null) still finds the jar's classes and resources, and
        // prints itself.
        assertEquals("fixture.Hello", renewedLoader.loadClass("fixture.Hello").getName());
        assertEquals("v2", read(renewedLoader.getResourceAsStream("res.txt")));
        assertNull(renewedLoader.getResource("absent.txt"));
        // The loader covers a single jar, so there is exactly one match.
        assertEquals(1, Collections.list(renewedLoader.getResources("res.txt")).size());
        assertNotNull(renewedLoader.getParent().toString());
    }

    @Test
    public void projectsWithEqualHashCodesKeepTheirOwnAdapters() throws Exception
    {
        // "Aa" and "BB" hash alike; the space in the jar's name is escaped in its URL.
        IProject aa = withJars("Aa", "hello world.jar").getProject(), bb = withJars("BB", "hello.jar").getProject();
        // Only BB's jar is rewritten to v2. If the two projects shared a cache entry, one would
        // read the other's greeting.
        TestJars.write(bb.getFile("hello.jar").getLocation().toFile(), null, hello("Hello", "v2"));
        assertEquals("v1", aa.getAdapter(Greeter.class).greet());
        assertEquals("v2", bb.getAdapter(Greeter.class).greet());
        // Asking Aa again after BB shows that BB's request did not replace Aa's adapter.
        assertEquals("v1", aa.getAdapter(Greeter.class).greet());
    }

    @Test
    public void projectInfoEquality() throws Exception
    {
        // One .jar and one .zip, so the filter below can tell them apart.
        IJavaProject jp = withJars("info", "a.jar", "b.zip");
        File a = jp.getProject().getFile("a.jar").getLocation().toFile(), b = jp.getProject().getFile("b.zip").getLocation().toFile();
        ClassLoader parent = getClass().getClassLoader();
        ProjectInfo all = new ProjectInfo(jp, parent);
        // Two infos built from the same project and parent are equal.
        assertEquals(all, new ProjectInfo(jp, parent));
        // the output folder is no file and is not recorded
        assertEquals(Set.of(a, b), all.getJarFiles());
        // The filter keeps only the name ending in ".jar", so b.zip drops out.
        assertEquals(Set.of(a), new ProjectInfo(jp, parent, f -> f.getName().endsWith(".jar")).getJarFiles());
        // A different parent loader alone makes the infos unequal.
        assertNotEquals(all, new ProjectInfo(jp, new URLClassLoader(new URL[0])));
        b.setLastModified(b.lastModified() + 2000);
        // A newer timestamp on b makes a fresh info unequal to the one built before.
        assertNotEquals(all, new ProjectInfo(jp, parent));
    }

    /** The calling plug-in's factory (fragment.xml): a project adapts to a loader over its jars and to
     *  a Greeter in them, until ProjectInfo sees the jars change. */
    public static class ProjectFactory extends AbstractClassLoaderAdapterFactory
    {
        /**
         * Holds the last ProjectInfo for each "project/adapter type" key, so ClassLoader and
         * Greeter requests are compared separately.
         */
        private final Map<String, ProjectInfo> infos = new HashMap<>();
        /**
         * Holds a jar set per project name; each getCacheKey call writes it, and
         * getClasspathURLsForAdapter reads it.
         */
        private final Map<String, Set<File>> jars = new HashMap<>();

        @Override
        protected Key getCacheKey(Object adaptableObject, Class adapterType)
        {
            IProject project = (IProject) adaptableObject;
            try
            {
                // Built anew on each request, with this class's loader as the parent.
                ProjectInfo info = new ProjectInfo(JavaCore.create(project), getClass().getClassLoader());
                jars.put(project.getName(), info.getJarFiles());
                // put returns the previous info, or null on the first request; nothing equals
                // null, so a first request counts as changed.
                boolean changed = !info.equals(infos.put(project.getName() + "/" + adapterType.getName(), info));
                return new Key(adapterType, changed, adaptableObject);
            }
            catch (JavaModelException e)
            {
                // JavaModelException is checked and this method declares none, so it is wrapped.
                throw new IllegalStateException(e);
            }
        }

        @Override
        protected URL[] getClasspathURLsForAdapter(Object adaptableObject)
        {
            // Each recorded jar becomes a URL through fileToURL; the equal-hash test relies on the
            // space in "hello world.jar" being escaped here.
            return jars.get(((IProject) adaptableObject).getName()).stream().map(this::fileToURL).toArray(URL[]::new);
        }

        @Override
        protected ClassLoader getClassLoaderFor(Object adaptableObject)
        {
            // Returns the loader of this test class, which defines Greeter.
            return getClass().getClassLoader();
        }

        @Override
        protected String getImplementationType(String adapterTypeName)
        {
            // Only Greeter maps to an implementation class, fixture.Hello from the jar. Every
            // other type gets null, which is why Runnable does not adapt.
            return Greeter.class.getName().equals(adapterTypeName) ? "fixture.Hello" : null;
        }
    }
}
