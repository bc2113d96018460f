package oracle.eclipse.tools.common.util.classloader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.URL;
import java.nio.file.Files;
import java.util.Collections;
import java.util.List;

import oracle.eclipse.tools.common.test.PlatformTestRunner;

import org.junit.Test;
import org.junit.runner.RunWith;

/** Job 11: a URL class loader whose jars are read without the JDK's jar cache and never stay open. */
@RunWith(PlatformTestRunner.class)
public class ClassLoaderThatDoesntCacheAndLockJarsTest
{
    @Test
    public void readsJarsWithoutCachingOrLockingThem() throws Exception
    {
        File dir = Files.createTempDirectory("nocache").toFile();
        File jar = TestJars.write(new File(dir, "a.jar"), null, JarClassLoaderTest.hello("v1"));
        ClassLoaderThatDoesntCacheAndLockJars loader =
            new ClassLoaderThatDoesntCacheAndLockJars(new URL[] {jar.toURI().toURL()}, getClass().getClassLoader());
        Greeter g = (Greeter) loader.loadClass("fixture.Hello").getDeclaredConstructor().newInstance();
        assertEquals("v1", g.greet());
        URL res = loader.getResource("res.txt");
        assertEquals("jar:" + jar.toURI().toURL() + "!/res.txt", res.toExternalForm());
        assertEquals("v1", JarClassLoaderTest.read(res.openStream()));
        assertEquals(0, TestJars.openHandles(jar));

        // replaced in place, the same loader reads the new content
        TestJars.write(jar, null, JarClassLoaderTest.hello("v2"));
        assertEquals("v2", JarClassLoaderTest.read(loader.getResourceAsStream("res.txt")));
        assertEquals(1, Collections.list(loader.getResources("res.txt")).size());
        assertEquals(0, TestJars.openHandles(jar));
        assertTrue(jar.delete());
    }

    @Test
    public void jarAndFolderUrls() throws Exception
    {
        File dir = Files.createTempDirectory("nocache").toFile();
        File jar = TestJars.write(new File(dir, "a.jar"), null, TestJars.text("r.txt", "in jar"));
        File folder = new File(dir, "classes");
        folder.mkdir();
        Files.writeString(new File(folder, "f.txt").toPath(), "in folder");
        URL jarUrl = new URL("jar:" + jar.toURI().toURL() + "!/");
        URL[] urls = {jarUrl, folder.toURI().toURL()};

        ClassLoaderThatDoesntCacheAndLockJars loader = new ClassLoaderThatDoesntCacheAndLockJars(urls);
        assertEquals(List.of("jarnocache", "file"), List.of(urls[0].getProtocol(), urls[1].getProtocol()));
        assertEquals(jarUrl.toExternalForm(), urls[0].toExternalForm());
        assertEquals("in jar", JarClassLoaderTest.read(loader.getResourceAsStream("r.txt")));
        assertEquals(new File(folder, "f.txt").toURI().toURL(), loader.getResource("f.txt"));
        assertEquals(0, TestJars.openHandles(jar));
    }
}
