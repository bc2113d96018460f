package oracle.eclipse.tools.common.util.classloader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import oracle.eclipse.tools.common.test.PlatformTestRunner;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

/** Job 11: class loaders over jars that do not stay open, and closing them in combination. */
@RunWith(PlatformTestRunner.class)
public class JarClassLoaderTest
{
    private File dir;

    @Before
    public void folder() throws IOException
    {
        dir = Files.createTempDirectory("jcl").toFile();
    }

    static Map<String, byte[]> hello(String greeting) throws IOException
    {
        return hello("Hello", greeting);
    }

    static Map<String, byte[]> hello(String name, String greeting) throws IOException
    {
        Map<String, byte[]> m = TestJars.compile("fixture." + name,
            "public class " + name + " extends " + CloseableRuntime.class.getName() + " implements "
                + Greeter.class.getName() + " { public String greet() { return \"" + greeting + "\"; } }");
        m.putAll(TestJars.text("res.txt", greeting));
        return m;
    }

    static String read(InputStream in) throws IOException
    {
        try (in)
        {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    private static Greeter greeter(ClassLoader loader) throws Exception
    {
        return (Greeter) loader.loadClass("fixture.Hello").getDeclaredConstructor().newInstance();
    }

    @Test
    public void loadsFromAJarThatCanBeReplacedAndDeletedAfterClose() throws Exception
    {
        File jar = TestJars.write(new File(dir, "a.jar"), null, hello("v1"));
        JarClassLoader loader = new JarClassLoader(List.of(jar), getClass().getClassLoader());
        Greeter g = greeter(loader);
        assertEquals("v1", g.greet());
        InputStream left = loader.getResourceAsStream("res.txt");
        assertTrue(TestJars.openHandles(jar) > 0);

        // the loaded class closes the loader that defined it, with the stream left open
        ((CloseableRuntime) g).close();
        assertEquals(0, TestJars.openHandles(jar));
        try
        {
            left.read();
            fail("stream still open after close");
        }
        catch (IOException expected)
        {
        }

        TestJars.write(jar, null, hello("v2"));
        JarClassLoader next = new JarClassLoader(List.of(jar), getClass().getClassLoader());
        assertEquals("v2", greeter(next).greet());
        next.close();
        assertTrue(jar.delete());
    }

    @Test
    public void manifestClassPathParentFirstAndResourceUrls() throws Exception
    {
        new File(dir, "lib").mkdir();
        File b = TestJars.write(new File(dir, "lib/b.jar"), null, hello("from b"));
        File a = TestJars.write(new File(dir, "a.jar"), "lib/b.jar  missing.jar", TestJars.text("res.txt", "from a"));
        File classes = new File(dir, "classes");
        new File(classes, "d").mkdirs();
        Files.writeString(new File(classes, "d/x.txt").toPath(), "dir");

        JarClassLoader loader = new JarClassLoader(List.of(a, classes, a), getClass().getClassLoader());
        assertEquals(2, loader.getFiles().size());
        assertEquals("from b", greeter(loader).greet());
        // the parent is asked first
        assertSame(Greeter.class, loader.loadClass(Greeter.class.getName()));
        // a resource in both jars: the given jar comes before the one its manifest names
        assertEquals("from a", read(loader.getResourceAsStream("res.txt")));
        List<URL> urls = Collections.list(loader.getResources("res.txt"));
        assertEquals(2, urls.size());
        assertEquals("jar:" + a.toURI().toURL() + "!/res.txt", urls.get(0).toExternalForm());
        assertEquals("from b", read(urls.get(1).openStream()));
        assertEquals(new File(classes, "d/x.txt").toURI().toURL(), loader.getResource("d/x.txt"));
        assertNull(loader.getResource("none.txt"));
        try
        {
            loader.loadClass("fixture.Missing");
            fail();
        }
        catch (ClassNotFoundException expected)
        {
        }

        loader.close();
        // reading through a handed-out URL leaves nothing open
        assertEquals("from a", read(urls.get(0).openStream()));
        assertEquals(0, TestJars.openHandles(a) + TestJars.openHandles(b));
        // a lookup after close opens the jars again
        assertEquals("from a", read(loader.getResourceAsStream("res.txt")));
        assertTrue(TestJars.openHandles(a) > 0);
        JarClassLoader.close(new MultiParentClassLoader(new URLClassLoader(new URL[0]), loader));
        assertEquals(0, TestJars.openHandles(a) + TestJars.openHandles(b));
    }

    @Test
    public void multiParentAndClosableLoaders() throws Exception
    {
        File one = TestJars.write(new File(dir, "one.jar"), null, TestJars.text("r.txt", "one"));
        Map<String, byte[]> twoEntries = hello("two");
        twoEntries.putAll(TestJars.text("r.txt", "two"));
        File two = TestJars.write(new File(dir, "two.jar"), null, twoEntries);
        JarClassLoader first = new JarClassLoader(List.of(one));
        JarClassLoader second = new JarClassLoader(List.of(two), getClass().getClassLoader());
        MultiParentClassLoader multi = new MultiParentClassLoader(first, second);
        assertSame(first, multi.getParent());
        assertEquals("two", greeter(multi).greet());
        List<URL> both = Collections.list(multi.findResources("r.txt"));
        assertEquals(2, both.size());
        assertEquals("two", read(both.get(1).openStream()));
        assertEquals("one", read(multi.getResource("r.txt").openStream()));
        assertNull(multi.getResource("none"));
        assertTrue(TestJars.openHandles(one) > 0 && TestJars.openHandles(two) > 0);

        // a URLClassLoader over its own jar on top of a JarClassLoader: closing it closes both
        File own = TestJars.write(new File(dir, "own.jar"), null, TestJars.text("own.txt", "own"));
        JarClassLoader under = new JarClassLoader(List.of(one));
        ClosableClassLoader closable = new ClosableClassLoader(new URL[] {own.toURI().toURL()}, under);
        assertEquals("one", read(closable.getResourceAsStream("r.txt")));
        assertEquals("own", read(closable.getResourceAsStream("own.txt")));
        closable.close();
        assertEquals(0, TestJars.openHandles(own));

        // a runtime defined below the multi-parent loader closes every jar loader above it
        File topJar = TestJars.write(new File(dir, "top.jar"), null, hello("Top", "top"));
        JarClassLoader top = new JarClassLoader(List.of(topJar), multi);
        ((CloseableRuntime) top.loadClass("fixture.Top").getDeclaredConstructor().newInstance()).close();
        assertEquals(0, TestJars.openHandles(one) + TestJars.openHandles(two) + TestJars.openHandles(topJar));
    }
}
