/*
 * Checks JarClassLoader, which loads from jar files and folders and releases its handles when
 * closed, along with MultiParentClassLoader and ClosableClassLoader. The helpers build the test
 * jars: hello compiles a fixture class that extends CloseableRuntime and implements Greeter, then
 * adds a matching resource. The other test classes in the package import hello, read and greeter.
 * Each test counts open handles through TestJars to show when a jar is held.
 */
package oracle.eclipse.tools.common.util.classloader;

import static org.junit.Assert.*;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import oracle.eclipse.tools.common.test.PlatformTestRunner;
import oracle.eclipse.tools.common.util.fileio.FileUtil;

import org.junit.Test;
import org.junit.runner.RunWith;

/** Class loaders over jars that do not stay open, and closing them in combination. */
@RunWith(PlatformTestRunner.class)
public class JarClassLoaderTest
{
    /**
     * The directory where this test's jars are written.
     */
    private final File dir = TestJars.dir();

    /** Class fixture.{name} (a CloseableRuntime and Greeter) and res.txt, both saying greeting. */
    static Map<String, byte[]> hello(String name, String greeting) throws IOException
    {
        // The class extends CloseableRuntime, so a caller can close the loader that defined it
        // through the instance.
        Map<String, byte[]> m = TestJars.compile("fixture." + name, "public class " + name + " extends "
            + CloseableRuntime.class.getName() + " implements " + Greeter.class.getName()
            + " { public String greet() { return \"" + greeting + "\"; } }");
        // res.txt carries the same greeting, so both the class and the resource show which jar was
        // read.
        m.putAll(TestJars.text("res.txt", greeting));
        return m;
    }

    static String read(InputStream in) throws IOException
    {
        // Reads the whole stream as text.
        return FileUtil.readFile(in);
    }

    static Greeter greeter(ClassLoader loader, String name) throws Exception
    {
        // The cast succeeds only if the loaded class sees this test's Greeter, which is why most
        // loaders here have the test's loader above them.
        return (Greeter) loader.loadClass("fixture." + name).getDeclaredConstructor().newInstance();
    }

    @Test
    public void loadsFromAJarThatCanBeReplacedAndDeletedAfterClose() throws Exception
    {
        File jar = TestJars.write(new File(dir, "a.jar"), null, hello("Hello", "v1"));
        // The test's loader is the parent, so Greeter resolves.
        Greeter g = greeter(new JarClassLoader(List.of(jar), getClass().getClassLoader()), "Hello");
        assertEquals("v1", g.greet());
        // This stream is deliberately left open; it keeps the jar held, as the next line checks.
        InputStream left = ((ClassLoader) g.getClass().getClassLoader()).getResourceAsStream("res.txt");
        assertTrue(TestJars.openHandles(jar) > 0);
        // the loaded class closes the loader that defined it, and the stream left open
        ((CloseableRuntime) g).close();
        assertEquals(0, TestJars.openHandles(jar));
        // Once the loader is closed, the stream left open can no longer be read.
        assertThrows(IOException.class, left::read);

        // The jar is rewritten in place with v2, and a new loader over it reads the new content.
        TestJars.write(jar, null, hello("Hello", "v2"));
        JarClassLoader next = new JarClassLoader(List.of(jar), getClass().getClassLoader());
        assertEquals("v2", greeter(next, "Hello").greet());
        next.close();
        // With next closed, the jar can be deleted.
        assertTrue(jar.delete());
    }

    @Test
    public void manifestClassPathAndResourceUrls() throws Exception
    {
        new File(dir, "lib").mkdir();
        File b = TestJars.write(new File(dir, "lib/b.jar"), null, hello("Hello", "from b"));
        // a.jar's manifest Class-Path names lib/b.jar, which exists, and missing.jar, which does
        // not.
        File a = TestJars.write(new File(dir, "a.jar"), "lib/b.jar  missing.jar", TestJars.text("res.txt", "from a"));
        // a is listed twice and the folder once, yet getFiles holds two entries.
        JarClassLoader loader = new JarClassLoader(List.of(a, dir, a), getClass().getClassLoader());
        assertEquals(2, loader.getFiles().size());
        // Hello exists only in b, which is reached through a's manifest.
        assertEquals("from b", greeter(loader, "Hello").greet());
        // the given jar comes before the one its manifest names
        assertEquals("from a", read(loader.getResourceAsStream("res.txt")));
        List<URL> urls = Collections.list(loader.getResources("res.txt"));
        // The first URL is a's, in jar: form; the second comes from b.
        assertEquals("jar:" + a.toURI().toURL() + "!/res.txt", urls.get(0).toExternalForm());
        assertEquals("from b", read(urls.get(1).openStream()));
        // A folder entry resolves to a file URL for the folder.
        assertEquals(new File(dir, "lib").toURI().toURL(), loader.getResource("lib/"));

        loader.close();
        // A URL obtained before close still opens, and reading it leaves no handle behind.
        assertEquals("from a", read(urls.get(0).openStream()));
        assertEquals(0, TestJars.openHandles(a) + TestJars.openHandles(b));
        // a lookup after close opens the jars again
        assertEquals("from a", read(loader.getResourceAsStream("res.txt")));
        assertTrue(TestJars.openHandles(a) > 0);
        // Closing through the multi-parent loader reaches the JarClassLoader among its parents and
        // releases a and b again.
        JarClassLoader.close(new MultiParentClassLoader(new URLClassLoader(new URL[0]), loader));
        assertEquals(0, TestJars.openHandles(a) + TestJars.openHandles(b));
    }

    @Test
    public void multiParentAndClosableLoaders() throws Exception
    {
        File one = TestJars.write(new File(dir, "one.jar"), null, TestJars.text("r.txt", "one"));
        Map<String, byte[]> twoEntries = hello("Hello", "two");
        twoEntries.putAll(TestJars.text("r.txt", "two"));
        File two = TestJars.write(new File(dir, "two.jar"), null, twoEntries);
        // The first parent has no Hello; the second has the test's loader as parent, so Greeter
        // resolves.
        MultiParentClassLoader multi = new MultiParentClassLoader(new JarClassLoader(List.of(one)),
                                                                  new JarClassLoader(List.of(two), getClass().getClassLoader()));
        assertEquals("two", greeter(multi, "Hello").greet());
        // Both parents' r.txt are listed, with one first and two second.
        List<URL> both = Collections.list(multi.findResources("r.txt"));
        assertEquals("two", read(both.get(1).openStream()));
        // getResource takes the first parent's copy.
        assertEquals("one", read(multi.getResource("r.txt").openStream()));

        // a URLClassLoader over its own jar on top of a JarClassLoader: closing it closes both
        File own = TestJars.write(new File(dir, "own.jar"), null, TestJars.text("own.txt", "own"));
        // The JarClassLoader over one.jar is the parent, so r.txt comes from it and own.txt from
        // own.jar.
        ClosableClassLoader closable = new ClosableClassLoader(new URL[] {own.toURI().toURL()}, new JarClassLoader(List.of(one)));
        assertEquals("one", read(closable.getResourceAsStream("r.txt")));
        assertEquals("own", read(closable.getResourceAsStream("own.txt")));
        closable.close();
        // Closing the ClosableClassLoader released own.jar as well.
        assertEquals(0, TestJars.openHandles(own));

        // a runtime defined below the multi-parent loader closes every jar loader above it
        File top = TestJars.write(new File(dir, "top.jar"), null, hello("Top", "top"));
        ((CloseableRuntime) greeter(new JarClassLoader(List.of(top), multi), "Top")).close();
        // Closing Top's runtime released one, two and top all together.
        assertEquals(0, TestJars.openHandles(one) + TestJars.openHandles(two) + TestJars.openHandles(top));
    }
}
